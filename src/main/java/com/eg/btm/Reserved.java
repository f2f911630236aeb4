package com.eg.btm; public class Reserved {}
