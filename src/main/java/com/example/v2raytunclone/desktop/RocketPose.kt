package com.example.v2raytunclone.desktop

/** Rocket position and rotation angle in the scene's coordinate system. */
internal data class RocketPose(val x: Float, val y: Float, val angle: Float)
