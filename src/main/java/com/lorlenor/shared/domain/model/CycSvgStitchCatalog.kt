/*
 * Holds a fixed, hand-written catalog of knitting, cable and crochet chart symbols as StitchInfo
 * records, with no logic beyond building the list. Each record pairs Chinese display text (name,
 * description and numbered steps) with aliases in English and abbreviations, a remote PNG image
 * address and a remote SVG address. The list runs in three groups, each with one tool value, in
 * this order: basic knitting, cables, then crochet. Nothing is computed or changed after the list
 * is built, so editing an entry means editing its literal values here.
 */
package com.lorlenor.shared.domain.model

/**
 * A Kotlin object is a single shared instance that is built the first time any code reads it.
 * Every caller therefore sees the same ALL list, and that list is immutable because it comes from
 * listOf. The object has no setters and no lookup functions, so searching by id or alias happens
 * outside this object.
 */
object CycSvgStitchCatalog {
    /**
     * Every entry sets id, name, aliases, description, source, tool, localImagePath, svgPath,
     * thumbnailUrl, videoUrl, imageCredit and instructions by name. The ids all differ and all
     * begin with "cyc-". Each localImagePath holds a remote https PNG address rather than a file
     * path, and each svgPath points to a remote SVG. In every entry thumbnailUrl and videoUrl are
     * null. Each instructions list holds one to four steps, one string per step. Aliases often
     * repeat the same term in several casings and wordings, for example "K", "Knit" and "knit".
     * The two short-stitch entries, sc-plus and sc-cross, share one PNG address but have different
     * SVG addresses.
     */
    val ALL: List<StitchInfo> = listOf(
        // ── 棒针基础 ──
        StitchInfo(
            id = "cyc-knit",
            name = "下针",
            aliases = listOf("K", "Knit", "knit"),
            description = "正面行织下针，反面行通常织上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-K-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/knit.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将工作线置于两针后方（yarn back）。",
                "右针从左侧线圈后方插入。",
                "顺时针绕线，将新线圈从左侧线圈中拉出。",
                "把旧线圈从左针上滑下。"
            )
        ),
        StitchInfo(
            id = "cyc-purl-dash",
            name = "上针",
            aliases = listOf("P", "Purl", "purl", "Purl (dash variant)", "purl dash"),
            description = "正面行织上针，反面行通常织下针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-P-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/purl-dash.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将工作线置于两针前方（yarn front）。",
                "右针从左侧线圈前方插入。",
                "逆时针绕线，将新线圈拉出。",
                "把旧线圈从左针上滑下。"
            )
        ),
        StitchInfo(
            id = "cyc-yarn-over",
            name = "挂针 / 空加针",
            aliases = listOf("YO", "Yarn over", "yarn over"),
            description = "在针上绕一圈形成孔洞，常用于镂空与加针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Yarn-over.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/yarn-over.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "按下一针的要求把线放在针前或针后。",
                "将工作线从右针上方绕一圈。",
                "下一行在此位置按图解织下针或上针。"
            )
        ),
        StitchInfo(
            id = "cyc-k2tog",
            name = "2 针并 1（右倾）",
            aliases = listOf("K2tog", "k2tog"),
            description = "两针并一，右倾减针（正面 K2tog，反面常对应 P2tog）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-K2tog-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/k2tog.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "右针同时插入左针最左两针。",
                "绕线并一次拉出，两针并成一针。"
            )
        ),
        StitchInfo(
            id = "cyc-p2tog-triangle",
            name = "上针 2 并 1",
            aliases = listOf("P2tog", "P2tog (triangle variant)", "p2tog triangle"),
            description = "上针两并一（正面 P2tog，反面常对应 K2tog）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-P2tog-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/p2tog-triangle.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "右针同时插入左针最左两针（上针方式）。",
                "绕线并一次拉出，两针并成一针。"
            )
        ),
        StitchInfo(
            id = "cyc-ssk",
            name = "2 针并 1（左倾 / SSK）",
            aliases = listOf("SSK", "ssk"),
            description = "两针并一，左倾减针（SSK / 反面常对应 SSP）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-SSK-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/ssk.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "依次滑过左针上两针（像下针一样）。",
                "用左针从右针前方插入这两针。",
                "绕线并一起织下，两针并成一针。"
            )
        ),
        StitchInfo(
            id = "cyc-ssp-triangle",
            name = "上针滑并（SSP）",
            aliases = listOf("SSP", "SSP (triangle variant)", "ssp triangle"),
            description = "上针滑并减针（正面 SSP，反面常对应 SSK）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-SSP-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/ssp-triangle.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "依次滑过两针（上针方向）。",
                "将两滑针放回左针，再以上针方式一起织下。"
            )
        ),
        StitchInfo(
            id = "cyc-k1fb",
            name = "下针 1 放 2",
            aliases = listOf("K1fb", "k1fb"),
            description = "在同一针前后各织一次，加一针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-K1fb-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/k1fb.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在该针中正常织下针，但不从左针滑下。",
                "从同一针的后半部分再织一针。",
                "最后将原线圈从左针滑下，得到两针。"
            )
        ),
        StitchInfo(
            id = "cyc-m1-knit-m",
            name = "挑加针（下针方向）",
            aliases = listOf("M1", "M1 knitwise", "M1 knitwise (M)", "m1 knit m"),
            description = "从横线挑起并以下针方向织出。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-M1-knitwise.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/m1-knit-m.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "找到两针之间的横线。",
                "用左针从前往后挑起这条横线。",
                "在该横线上织下针，形成新的一针。"
            )
        ),
        StitchInfo(
            id = "cyc-m1-purl-p",
            name = "挑加针（上针方向）",
            aliases = listOf("M1p", "M1 purlwise", "M1 purlwise (bold P)", "m1 purl p"),
            description = "从横线挑起并以上针方向织出。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-M1-purlwise.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/m1-purl-p.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "挑起两针之间的横线到左针。",
                "在该横线上织上针，形成新的一针。"
            )
        ),
        StitchInfo(
            id = "cyc-m1-right",
            name = "右倾挑加针",
            aliases = listOf("M1R", "Right-slanting M1", "Right-slanting M1 (Y variant)", "m1 right"),
            description = "右倾隐蔽加针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Right-slanting-make-1.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/m1-right.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "挑起两针之间的横线（形成右倾加针）。",
                "以下针方式织出新线圈。"
            )
        ),
        StitchInfo(
            id = "cyc-m1-left",
            name = "左倾挑加针",
            aliases = listOf("M1L", "Left-slanting M1", "Left-slanting M1 (Y variant)", "m1 left"),
            description = "左倾隐蔽加针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Left-slanting-make-1.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/m1-left.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "挑起两针之间的横线（形成左倾加针）。",
                "以下针方式织出新线圈。"
            )
        ),
        StitchInfo(
            id = "cyc-lifted-inc-right",
            name = "右倾抬加针",
            aliases = listOf("RLI", "Right-slanting lifted inc", "lifted inc right"),
            description = "挑起下方行线圈的右倾抬加针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Right-slanting-lifted.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/lifted-inc-right.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "挑起下方行右侧线圈。",
                "织出新的一针，形成右倾加针。"
            )
        ),
        StitchInfo(
            id = "cyc-lifted-inc-left",
            name = "左倾抬加针",
            aliases = listOf("LLI", "Left-slanting lifted inc", "lifted inc left"),
            description = "挑起下方行线圈的左倾抬加针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Left-slanting-lifted.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/lifted-inc-left.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "挑起下方行左侧线圈。",
                "织出新的一针，形成左倾加针。"
            )
        ),
        StitchInfo(
            id = "cyc-sl1-wyb",
            name = "滑针（线在后）",
            aliases = listOf("sl1 wyib", "Slip 1 wyib", "Sl 1 purlwise wyb (barred V)", "sl1 wyb"),
            description = "线在针后滑过一针（不织）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Sl-1-purlwise-wyb.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/sl1-wyb.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "工作线保持在两针后方。",
                "像织下针一样把线圈从左针滑到右针，但不绕线。"
            )
        ),
        StitchInfo(
            id = "cyc-sl1-wyf",
            name = "滑针（线在前）",
            aliases = listOf("sl1 wyif", "Slip 1 wyif", "Sl 1 purlwise wyf (barred)", "sl1 wyf"),
            description = "线在针前滑过一针（不织）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Sl-1-purlwise-wyf.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/sl1-wyf.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "工作线移到两针前方。",
                "像织上针一样把线圈滑到右针，但不绕线。"
            )
        ),
        StitchInfo(
            id = "cyc-k3tog",
            name = "3 针并 1（下针）",
            aliases = listOf("K3tog", "k3tog"),
            description = "三针并一，大幅减针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-K3tog.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/k3tog.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "右针同时插入左针最左三针。",
                "绕线并一次拉出，三针并成一针。"
            )
        ),
        StitchInfo(
            id = "cyc-p3tog-triangle",
            name = "上针 3 并 1",
            aliases = listOf("P3tog", "P3tog (triangle variant)", "p3tog triangle"),
            description = "上针三并一。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-P3tog.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/p3tog-triangle.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "右针同时插入左针最左三针（上针方式）。",
                "绕线并一次拉出，三针并成一针。"
            )
        ),
        StitchInfo(
            id = "cyc-sk2p",
            name = "中双减针（SK2P）",
            aliases = listOf("SK2P", "SK2P / SSSK", "sk2p"),
            description = "滑两针、织一、压过，双减。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-SK2P-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/sk2p.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "依次滑过两针。",
                "织下针一针。",
                "用左针把两滑针一起压过刚织的那针。"
            )
        ),
        StitchInfo(
            id = "cyc-sssp-triangle",
            name = "上针中双减（SSSP）",
            aliases = listOf("SSSP", "SSSP (triangle variant)", "sssp triangle"),
            description = "上针版本的中双减。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-SSSP-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/sssp-triangle.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "依次滑过三针（上针方向）。",
                "将滑针放回左针，再以上针方式一起织下。"
            )
        ),
        StitchInfo(
            id = "cyc-s2kp2",
            name = "双滑压减（S2KP2）",
            aliases = listOf("S2KP2", "S2KP2 / SSPP2", "s2kp2"),
            description = "双滑一织再压过（居中双减）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-S2KP2-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/s2kp2.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "一次滑过两针（像下针一样）。",
                "织下针一针。",
                "把两滑针一起压过刚织的那针。"
            )
        ),
        StitchInfo(
            id = "cyc-k1-tbl",
            name = "扭下针",
            aliases = listOf("K1 tbl", "k1 tbl"),
            description = "从后半针入针的扭下针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-K1-tbl-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/k1-tbl.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "右针从左侧线圈的后半部分插入。",
                "绕线并织下。"
            )
        ),
        StitchInfo(
            id = "cyc-p1-tbl-loop",
            name = "扭上针",
            aliases = listOf("P1 tbl", "P1 tbl (loop variant)", "p1 tbl loop"),
            description = "从后半针入针的扭上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-P1-tbl-on-RS.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/p1-tbl-loop.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "工作线置于针前。",
                "右针从线圈后部入针，绕线并织上。"
            )
        ),
        StitchInfo(
            id = "cyc-bobble-b",
            name = "粒针",
            aliases = listOf("bobble", "Bobble", "Bobble (B variant)", "bobble b"),
            description = "同位置多次进出收成粒状装饰。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Bobble.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/bobble-b.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针中多次织下针（通常 4–5 次），但不滑下。",
                "将右针上的线圈一起压过第一针，收成粒状。"
            )
        ),
        StitchInfo(
            id = "cyc-no-stitch",
            name = "无针（图解空位）",
            aliases = listOf("—", "No stitch", "no stitch"),
            description = "图解中该格无实际针目。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Sts-do-not-exist.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/no-stitch.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "图解中此格无对应针目，跳过即可。"
            )
        ),
        StitchInfo(
            id = "cyc-inc-1-to-3",
            name = "1 放 3",
            aliases = listOf("inc 1–3", "Inc 1-to-3", "inc 1 to 3"),
            description = "一针加出三针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Inc-1-to-3.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/inc-1-to-3.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针中织出三针（如下-挂-下）。",
                "原线圈从左针滑下。"
            )
        ),
        StitchInfo(
            id = "cyc-inc-1-to-4",
            name = "1 放 4",
            aliases = listOf("inc 1–4", "Inc 1-to-4", "inc 1 to 4"),
            description = "一针加出四针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Inc-1-to-4.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/inc-1-to-4.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针中织出四针。",
                "原线圈从左针滑下。"
            )
        ),
        StitchInfo(
            id = "cyc-inc-1-to-5",
            name = "1 放 5",
            aliases = listOf("inc 1–5", "Inc 1-to-5", "inc 1 to 5"),
            description = "一针加出五针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Inc-1-to-5.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/inc-1-to-5.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针中织出五针。",
                "原线圈从左针滑下。"
            )
        ),
        StitchInfo(
            id = "cyc-dec-4-to-1-right",
            name = "4 并 1（右倾）",
            aliases = listOf("dec 4–1 R", "Dec 4-to-1 right", "Dec 4-to-1 (right)", "dec 4 to 1 right"),
            description = "四针并一，右倾。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Dec-4-to-1-right.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/dec-4-to-1-right.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "按图解将四针合并为一针（右倾）。"
            )
        ),
        StitchInfo(
            id = "cyc-dec-4-to-1-left",
            name = "4 并 1（左倾）",
            aliases = listOf("dec 4–1 L", "Dec 4-to-1 left", "Dec 4-to-1 (left)", "dec 4 to 1 left"),
            description = "四针并一，左倾。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Dec-4-to-1-left.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/dec-4-to-1-left.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "按图解将四针合并为一针（左倾）。"
            )
        ),
        StitchInfo(
            id = "cyc-dec-4-to-1-center",
            name = "4 并 1（居中）",
            aliases = listOf("dec 4–1 C", "Dec 4-to-1 centered", "Dec 4-to-1 (centered)", "dec 4 to 1 center"),
            description = "四针并一，居中。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Dec-4-to-1-center.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/dec-4-to-1-center.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "按图解将四针合并为一针（居中）。"
            )
        ),
        StitchInfo(
            id = "cyc-dec-5-to-1",
            name = "5 并 1",
            aliases = listOf("dec 5–1", "Dec 5-to-1", "dec 5 to 1"),
            description = "五针并一。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Dec-5-to-1.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/dec-5-to-1.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "按图解将五针合并为一针。"
            )
        ),
        StitchInfo(
            id = "cyc-k1-wrap-twice-loops",
            name = "下针绕两圈",
            aliases = listOf("K1 yo2", "K1 wrapping twice", "K1 wrapping yarn twice (loops)", "k1 wrap twice loops"),
            description = "织下针时绕线两圈。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-K1.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/k1-wrap-twice-loops.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "织下针时，工作线在右针上绕两圈。",
                "下一行按图解处理长线圈。"
            )
        ),
        StitchInfo(
            id = "cyc-bind-off",
            name = "收针",
            aliases = listOf("BO", "Bind off", "bind off"),
            description = "收针固定线圈，结束编织。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Bind-off.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/bind-off.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "织两针下针。",
                "用左针把第一针压过第二针。",
                "再织一针，重复压针，直到只剩一针。",
                "剪线穿过最后一针拉紧。"
            )
        ),
        StitchInfo(
            id = "cyc-st-rem-bo",
            name = "收针后余针",
            aliases = listOf("st rem", "Stitch remaining", "Stitch remaining after BO", "st rem bo"),
            description = "最后一次收针后仍留在右针上的针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-St-rem-on-right.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/st-rem-bo.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "收针完成后，最后一针仍留在右针上，按图解继续或收尾。"
            )
        ),
        StitchInfo(
            id = "cyc-cast-on-u",
            name = "起针",
            aliases = listOf("CO", "Cast on", "Cast on (U variant)", "cast on u"),
            description = "起针开始编织。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-Cast-on.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/basic/cast-on-u.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "常用长尾起针：预留约 3 倍线长的尾线。",
                "形成一排线圈套在针上。",
                "注意不要过紧，以便第一行下针。"
            )
        ),
        // ── 麻花针 ──
        StitchInfo(
            id = "cyc-cable-v2-2-rc",
            name = "2 针右交叉",
            aliases = listOf("2-st RC", "2-st RC (RT)", "cable v2 2 rc"),
            description = "2 针右交叉（RT）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-2RC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-2-rc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 1 针滑到辅助针，持于针后。",
                "织 1 针下针。",
                "再织辅助针上的 1 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-2-lc",
            name = "2 针左交叉",
            aliases = listOf("2-st LC", "2-st LC (LT)", "cable v2 2 lc"),
            description = "2 针左交叉（LT）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-2LC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-2-lc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 1 针滑到辅助针，持于针前。",
                "织 1 针下针。",
                "再织辅助针上的 1 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-2-rpc",
            name = "2 针右交叉含上针",
            aliases = listOf("2-st RPC", "cable v2 2 rpc"),
            description = "2 针右交叉：1 下针 + 1 上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-2RPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-2-rpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 1 针滑到辅助针，持于针后。",
                "织 1 针下针。",
                "再织辅助针上的 1 针上针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-2-lpc",
            name = "2 针左交叉含上针",
            aliases = listOf("2-st LPC", "cable v2 2 lpc"),
            description = "2 针左交叉：1 上针 + 1 下针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-2LPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-2-lpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 1 针滑到辅助针，持于针前。",
                "织 1 针上针。",
                "再织辅助针上的 1 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-3-rc",
            name = "3 针右交叉",
            aliases = listOf("3-st RC", "cable v2 3 rc"),
            description = "3 针右交叉（2 下针越过 1 下针）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-3RC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-3-rc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 1 针滑到辅助针，持于针后。",
                "织 2 针下针。",
                "再织辅助针上的 1 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-3-lc",
            name = "3 针左交叉",
            aliases = listOf("3-st LC", "cable v2 3 lc"),
            description = "3 针左交叉（1 下针越过 2 下针）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-3LC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-3-lc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到辅助针，持于针前。",
                "织 1 针下针。",
                "再织辅助针上的 2 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-3-rpc",
            name = "3 针右交叉含上针",
            aliases = listOf("3-st RPC", "cable v2 3 rpc"),
            description = "3 针右交叉含上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-3RPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-3-rpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 1 针滑到辅助针，持于针后。",
                "织 2 针下针。",
                "再织辅助针上的 1 针上针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-3-lpc",
            name = "3 针左交叉含上针",
            aliases = listOf("3-st LPC", "cable v2 3 lpc"),
            description = "3 针左交叉含上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-3LPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-3-lpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到辅助针，持于针前。",
                "织 1 针上针。",
                "再织辅助针上的 2 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-4-rc",
            name = "4 针右交叉",
            aliases = listOf("4-st RC", "cable v2 4 rc"),
            description = "4 针右交叉（2/2 RC）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-4RC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-4-rc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到辅助针，持于针后。",
                "织 2 针下针。",
                "再织辅助针上的 2 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-4-lc",
            name = "4 针左交叉",
            aliases = listOf("4-st LC", "cable v2 4 lc"),
            description = "4 针左交叉（2/2 LC）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-4LC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-4-lc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到辅助针，持于针前。",
                "织 2 针下针。",
                "再织辅助针上的 2 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-4-rpc",
            name = "4 针右交叉含上针",
            aliases = listOf("4-st RPC", "cable v2 4 rpc"),
            description = "4 针右交叉含上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-4RPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-4-rpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到辅助针，持于针后。",
                "织 2 针下针。",
                "再织辅助针上的 2 针上针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-4-lpc",
            name = "4 针左交叉含上针",
            aliases = listOf("4-st LPC", "cable v2 4 lpc"),
            description = "4 针左交叉含上针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-4LPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-4-lpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到辅助针，持于针前。",
                "织 2 针上针。",
                "再织辅助针上的 2 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-5-rpc",
            name = "5 针右交叉（2/1/2）",
            aliases = listOf("5-st RPC", "5-st RPC (2/1/2)", "cable v2 5 rpc"),
            description = "5 针右交叉（2/1/2 RPC）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-5RPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-5-rpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到第一根辅助针，持于针后。",
                "将 1 针滑到第二根辅助针，持于针后。",
                "织 2 针下针；再织第二根辅助针上的 1 针上针；最后织第一根辅助针上的 2 针下针。"
            )
        ),
        StitchInfo(
            id = "cyc-cable-v2-5-lpc",
            name = "5 针左交叉（2/1/2）",
            aliases = listOf("5-st LPC", "5-st LPC (2/1/2)", "cable v2 5 lpc"),
            description = "5 针左交叉（2/1/2 LPC）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "棒针麻花",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/knit-symbols/knit-symbol-cable-v2-5LPC.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/cable-v2/cable-v2-5-lpc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "将 2 针滑到第一根辅助针，持于针前。",
                "将 1 针滑到第二根辅助针，持于针后。",
                "织 2 针下针；再织后侧辅助针上的 1 针上针；最后织前侧辅助针上的 2 针下针。"
            )
        ),
        // ── 钩针 ──
        StitchInfo(
            id = "cyc-chain",
            name = "锁针",
            aliases = listOf("ch", "Chain", "chain (ch)", "chain"),
            description = "锁针，钩针基础与间隔。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-ch.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/chain.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在钩针上做活结。",
                "纱线绕钩，拉过环，重复形成锁链。"
            )
        ),
        StitchInfo(
            id = "cyc-slip-stitch",
            name = "引拔针",
            aliases = listOf("sl st", "Slip stitch", "slip stitch (sl st)", "slip stitch"),
            description = "引拔针，常画作实心点。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-sl-st.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/slip-stitch.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "钩针插入指定针目。",
                "纱线绕钩，一次拉过针目与钩上线圈。"
            )
        ),
        StitchInfo(
            id = "cyc-sc-plus",
            name = "短针（+）",
            aliases = listOf("sc", "Single crochet", "single crochet — plus variant (sc)", "sc plus"),
            description = "短针，加号变体（两种短针符号均常用）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-sc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/sc-plus.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "钩针插入指定针目，绕线拉出（钩上 2 环）。",
                "再绕线，一次拉过两环。"
            )
        ),
        StitchInfo(
            id = "cyc-sc-cross",
            name = "短针（×）",
            aliases = listOf("sc ×", "Single crochet (×)", "single crochet — cross variant (sc)", "sc cross"),
            description = "短针，叉号变体（两种短针符号均常用）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-sc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/sc-cross.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "钩针插入指定针目，绕线拉出（钩上 2 环）。",
                "再绕线，一次拉过两环。"
            )
        ),
        StitchInfo(
            id = "cyc-hdc",
            name = "中长针",
            aliases = listOf("hdc", "Half double crochet", "half double crochet (hdc)"),
            description = "中长针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-hdc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/hdc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "先绕线，再插入针目并拉出（钩上 3 环）。",
                "再绕线，一次拉过三环。"
            )
        ),
        StitchInfo(
            id = "cyc-dc",
            name = "长针",
            aliases = listOf("dc", "Double crochet", "double crochet (dc)"),
            description = "长针（杆上有一横）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-dc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/dc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "先绕线，插入针目并拉出（钩上 3 环）。",
                "绕线拉过前两环，再绕线拉过余下两环。"
            )
        ),
        StitchInfo(
            id = "cyc-tr",
            name = "长长针",
            aliases = listOf("tr", "Treble crochet", "treble crochet (tr)"),
            description = "长长针（杆上有两横）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-tr.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/tr.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "绕线两次，插入针目并拉出。",
                "分三次两两拉过环，完成长长针。"
            )
        ),
        StitchInfo(
            id = "cyc-dtr",
            name = "三卷长针",
            aliases = listOf("dtr", "Double treble", "double treble crochet (dtr)"),
            description = "三卷长针（杆上有三横）。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-dtr.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/dtr.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "绕线三次，插入针目并拉出。",
                "分四次两两拉过环，完成三卷长针。"
            )
        ),
        StitchInfo(
            id = "cyc-sc2tog",
            name = "短针 2 并 1",
            aliases = listOf("sc2tog"),
            description = "两短针并一针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-sc2tog.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/sc2tog.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在第一针未完成短针（留 2 环）。",
                "在第二针同样未完成短针，再一次拉过全部环。"
            )
        ),
        StitchInfo(
            id = "cyc-sc3tog",
            name = "短针 3 并 1",
            aliases = listOf("sc3tog"),
            description = "三短针并一针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-sc3tog.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/sc3tog.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "连续在三针上各做未完成短针。",
                "最后一次拉过钩上全部环。"
            )
        ),
        StitchInfo(
            id = "cyc-dc2tog",
            name = "长针 2 并 1",
            aliases = listOf("dc2tog"),
            description = "两长针并一针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-dc2tog.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/dc2tog.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在第一针做未完成长针。",
                "在第二针做未完成长针，再一起收口。"
            )
        ),
        StitchInfo(
            id = "cyc-dc3tog",
            name = "长针 3 并 1",
            aliases = listOf("dc3tog"),
            description = "三长针并一针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-dc3tog.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/dc3tog.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在三针上各做未完成长针。",
                "最后一起收口。"
            )
        ),
        StitchInfo(
            id = "cyc-3-dc-cluster",
            name = "3 长针枣形针",
            aliases = listOf("3-dc cl", "3-dc cluster", "3 dc cluster"),
            description = "同针位三长针收成枣形。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-3-dc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/3-dc-cluster.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针位连续钩 3 针未完成长针。",
                "最后一次拉过全部环收成枣形。"
            )
        ),
        StitchInfo(
            id = "cyc-3-hdc-cluster",
            name = "3 中长针球 / puff",
            aliases = listOf("3-hdc cl", "3-hdc cluster", "3-hdc cluster / puff / bobble", "3 hdc cluster"),
            description = "同针位三中长针，亦称 puff / bobble。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-3-hdc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/3-hdc-cluster.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针位连续钩 3 针未完成中长针。",
                "最后一次拉过全部环（puff / bobble）。"
            )
        ),
        StitchInfo(
            id = "cyc-5-dc-popcorn",
            name = "5 长针爆米花",
            aliases = listOf("5-dc pc", "5-dc popcorn", "5 dc popcorn"),
            description = "五长针爆米花针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-5-dc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/5-dc-popcorn.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针位钩 5 针长针。",
                "取下活环，钩针插入第一针长针，把活环拉过收口。"
            )
        ),
        StitchInfo(
            id = "cyc-5-dc-shell",
            name = "5 长针贝壳针",
            aliases = listOf("5-dc shell", "5 dc shell"),
            description = "同针位五长针扇形贝壳。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-5-dc-shell.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/5-dc-shell.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "在同一针位连续钩 5 针长针，呈扇形展开。"
            )
        ),
        StitchInfo(
            id = "cyc-ch-3-picot",
            name = "3 锁针皮可",
            aliases = listOf("picot", "ch-3 picot", "ch 3 picot"),
            description = "三锁针皮可装饰环。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-ch-3.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/ch-3-picot.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "钩 3 锁针。",
                "引拔回皮可起点，形成小环。"
            )
        ),
        StitchInfo(
            id = "cyc-fpdc",
            name = "前柱长针",
            aliases = listOf("FPdc", "Front post dc", "front post dc (FPdc)", "fpdc"),
            description = "从前侧绕柱钩的长针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-fpdc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/fpdc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "绕线后，从织物正面绕过下方针柱插入。",
                "按长针方式完成前柱长针。"
            )
        ),
        StitchInfo(
            id = "cyc-bpdc",
            name = "后柱长针",
            aliases = listOf("BPdc", "Back post dc", "back post dc (BPdc)", "bpdc"),
            description = "从后侧绕柱钩的长针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-bpdc.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/bpdc.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "绕线后，从织物反面绕过下方针柱插入。",
                "按长针方式完成后柱长针。"
            )
        ),
        StitchInfo(
            id = "cyc-worked-in-back-loop",
            name = "只钩后半针",
            aliases = listOf("blo", "Back loop only", "worked in back loop only", "worked in back loop"),
            description = "指示下一针只钩后半针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-worked-in-back.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/worked-in-back-loop.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "下一针只插入针目的后半环钩织。"
            )
        ),
        StitchInfo(
            id = "cyc-worked-in-front-loop",
            name = "只钩前半针",
            aliases = listOf("flo", "Front loop only", "worked in front loop only", "worked in front loop"),
            description = "指示下一针只钩前半针。",
            source = "CYC 标准符号 · YarnStandards.com",
            tool = "钩针",
            localImagePath = "https://media.craftyarncouncil.com/sites/default/files/images/standards/crochet-symbols/crochet-symbol-worked-in-front.png",
            svgPath = "https://cdn.jsdelivr.net/gh/leifrogers/cyc-svgs@main/crochet/worked-in-front-loop.svg",
            thumbnailUrl = null,
            videoUrl = null,
            imageCredit = "Craft Yarn Council · YarnStandards.com",
            instructions = listOf(
                "下一针只插入针目的前半环钩织。"
            )
        )
    )
}
