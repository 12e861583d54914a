/*
 * Orders face search results by descending faceScore, so sorting puts the best match first.
 */
package app.camera.face

import com.ai.face.faceSearch.utils.FaceSearchResult

/* 匹配度最高分排到前面处理 */
internal class FaceScoreComparator : Comparator<FaceSearchResult> {
    override fun compare(o1: FaceSearchResult, o2: FaceSearchResult): Int {
        return o2.faceScore.compareTo(o1.faceScore)
    }
}
