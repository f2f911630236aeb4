package com.eg.btm; public class MonitorContext {}
