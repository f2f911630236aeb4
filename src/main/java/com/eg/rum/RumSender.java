package com.eg.rum; public class RumSender {}
