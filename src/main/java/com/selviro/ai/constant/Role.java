package com.selviro.ai.constant;

/** Speaker roles of a two-party conversation: A speaks the source language, B the target. */
public enum Role {
    A, B
}
