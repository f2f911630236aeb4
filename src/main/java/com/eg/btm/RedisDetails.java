package com.eg.btm; public class RedisDetails {}
