package com.ai.face.faceSearch.utils

import android.graphics.Rect

/**
 * One face of a search frame: its box, and the name and score of its best match ("" and 0 when none).
 */
class FaceSearchResult(val rect: Rect, var faceName: String, var faceScore: Float)
