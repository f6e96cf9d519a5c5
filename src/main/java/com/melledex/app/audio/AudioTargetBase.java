package com.melledex.app.audio;

/**
 * Empty abstract base class that declares no members or behavior of its own.
 */
public abstract class AudioTargetBase {}
