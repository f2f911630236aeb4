package com.eg.jtm.sampling; public enum SamplingMode { None, Diagnostic }
