package com.lanmetra.util;

/**
 * States of the media player, as the player and its views switch on them.
 */
public enum PlaybackState {
	Idle,
	Preparing,
	Prepared,
	Started,
	Paused,
	Stopped,
	Seeking,
	PlaybackCompleted,
	Error,
	End,
	PlaybackLocationChanged
}
