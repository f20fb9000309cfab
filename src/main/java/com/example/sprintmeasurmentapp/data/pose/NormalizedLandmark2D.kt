package com.example.sprintmeasurmentapp.data.pose

/** One landmark; x and y are fractions of the rotated frame's width and height. */
data class NormalizedLandmark2D(val x: Float, val y: Float)
