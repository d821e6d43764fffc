package main

/** Window state kept across a recreation of the Android screen (nothing is stored in this slice). */
class StateStore
