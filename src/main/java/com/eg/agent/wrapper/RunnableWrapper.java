package com.eg.agent.wrapper; public class RunnableWrapper {}
