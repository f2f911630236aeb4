package com.eg.agent.measure; public class Measure {}
