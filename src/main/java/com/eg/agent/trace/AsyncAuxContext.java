package com.eg.agent.trace; public class AsyncAuxContext {}
