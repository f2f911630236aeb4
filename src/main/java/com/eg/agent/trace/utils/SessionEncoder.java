package com.eg.agent.trace.utils; public class SessionEncoder {}
