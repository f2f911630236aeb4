package com.eg.agent.trace; public interface TraceWrapper {}
