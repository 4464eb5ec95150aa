/*
 * Each stitch pairs an id and Chinese label with how many stitches it takes off the needle and how
 * many it leaves, plus the grid cells it spans.
 */
package com.lorlenor.shared.domain.model

/** 单个图解格对应的针法。 */
enum class ChartStitch(
    val id: String,
    val labelZh: String,
    val consume: Int,
    val produce: Int,
    /** 占用的格数（普通针为 1，绞花占 span）。 */
    val span: Int = 1,
) {
    Knit("k", "下针", 1, 1),
    Purl("p", "上针", 1, 1),
    YarnOver("yo", "空加针", 0, 1),
    K2tog("k2tog", "两针并一", 2, 1),
    Ssk("ssk", "滑滑并", 2, 1),
    K3tog("k3tog", "三针并一", 3, 1),
    M1("m1", "挑加针", 0, 1),
    Sl1("sl", "滑针", 1, 1),
    Ktbl("ktbl", "扭下针", 1, 1),
    Ptbl("ptbl", "扭上针", 1, 1),
    /**
     * Cables keep the stitch count even, 4 in and 4 out, and occupy four cells.
     */
    C4F("c4f", "左上4绞", 4, 4, 4),
    C4B("c4b", "右上4绞", 4, 4, 4),
    /** 针目 span 的占位 */
    NoStitch("ns", "无针", 0, 0),
    Unknown("?", "未知", 1, 1);

    val isCable: Boolean get() = this == C4F || this == C4B
}
