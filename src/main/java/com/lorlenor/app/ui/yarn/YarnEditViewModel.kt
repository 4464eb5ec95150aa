/*
 * Backs the yarn add and edit screen by holding one editable YarnEditForm in a state flow, with
 * separate flows the screen observes for save status, errors, suggestions, lookup hints and tag
 * lists. Initialisation loads every yarn once to build name, brand and tag suggestions and a map
 * from each name to its newest yarn, then fills the form from the edited yarn or from a template
 * yarn. Setters change the form through update. Name and brand edits start debounced catalog and
 * web lookups, whose results can prefill the spec fields of a new yarn. save validates the form,
 * works out the remaining grams and checks for duplicate barcodes before it upserts the yarn and
 * deletes image files queued for removal, while top-level helpers convert between Yarn and the
 * form, parse dates and colour lists, and average image colours.
 */
package com.lorlenor.app.ui.yarn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.BarcodeImageSaver
import com.lorlenor.app.platform.CustomYarnColorStore
import com.lorlenor.app.platform.ImageArgbDecoder
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.data.mapper.encodeFiberParts
import com.lorlenor.shared.domain.model.ArgbImage
import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.ImageCropInsets
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.model.YarnColorSwatch
import com.lorlenor.shared.domain.model.YarnLibColor
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.model.YarnWeightSpecs
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.YarnInfoLookup
import com.lorlenor.shared.domain.service.YarnTextParseResult
import com.lorlenor.shared.domain.service.YarnTextParser
import com.lorlenor.shared.domain.service.YarnWebHint
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A non-blank yarnId selects an existing yarn to edit. When it is null or blank the form is for a
 * new yarn, and templateFromYarnId can seed it from a saved yarn. initialBarcode prefills the
 * barcode. initialMode only matters for a new yarn that has no barcode.
 */
class YarnEditViewModel(
    internal val yarnRepo: YarnRepository,
    internal val fileStore: AppFileStore,
    private val yarnInfoLookup: YarnInfoLookup,
    private val yarnTextParser: YarnTextParser,
    internal val yarnLib: YarnLibCatalog,
    private val yarnId: String?,
    initialBarcode: String?,
    private val initialMode: String?,
    private val templateFromYarnId: String?,
) : ViewModel() {
    /**
     * The form starts as a blank new-yarn form until init replaces it. Its id is the given yarnId
     * or a fresh UUID, so a new form has a stable id before its first save. It is internal, so
     * other code in the module can also write it.
     */
    internal val _form = MutableStateFlow(
        YarnEditForm(
            id = yarnId.orEmpty().ifBlank { randomUuid() },
            barcode = YarnBarcodeCodes.normalizeScanned(initialBarcode.orEmpty()),
            barcodeSeqText = YarnBarcodeCodes.sequenceOf(initialBarcode.orEmpty())?.toString().orEmpty(),
            isNew = yarnId.isNullOrBlank(),
            createdAt = currentTimeMillis(),
            purchasedAtText = formatDate(currentTimeMillis()),
            entryMode = when {
                // Scan mode is chosen only for a new yarn with no initial barcode whose
                // initialMode is "scan" in any letter case. For example, yarnId null, barcode null
                // and mode "SCAN" give Scan. A non-blank barcode forces Manual because the code is
                // already known.
                !yarnId.isNullOrBlank() -> YarnEntryMode.Manual
                !initialBarcode.isNullOrBlank() -> YarnEntryMode.Manual
                initialMode.equals("scan", ignoreCase = true) -> YarnEntryMode.Scan
                else -> YarnEntryMode.Manual
            },
        ),
    )
    val form: StateFlow<YarnEditForm> = _form.asStateFlow()

    /**
     * Becomes true only at the end of a successful save, and nothing in this class resets it.
     */
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()
    /**
     * Holds the latest user-facing failure message. Several operations set it to null before they
     * start, and a later failure overwrites it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _barcodeGenerating = MutableStateFlow(false)
    val barcodeGenerating: StateFlow<Boolean> = _barcodeGenerating.asStateFlow()
    private val _barcodeExportMessage = MutableStateFlow<String?>(null)
    val barcodeExportMessage: StateFlow<String?> = _barcodeExportMessage.asStateFlow()

    /**
     * Filled once in init from stored yarn names, de-duplicated and sorted.
     */
    private val _nameSuggestions = MutableStateFlow<List<String>>(emptyList())
    val nameSuggestions: StateFlow<List<String>> = _nameSuggestions.asStateFlow()
    private val _brandSuggestions = MutableStateFlow<List<String>>(emptyList())
    val brandSuggestions: StateFlow<List<String>> = _brandSuggestions.asStateFlow()
    private val _hint = MutableStateFlow<String?>(null)
    val hint: StateFlow<String?> = _hint.asStateFlow()
    /**
     * Holds the last successful web lookup result for a new yarn. The apply methods read it, and
     * it is cleared on failure, when name or brand is blank, or when a catalog product is applied.
     */
    private val _webHint = MutableStateFlow<YarnWebHint?>(null)
    val webHint: StateFlow<YarnWebHint?> = _webHint.asStateFlow()
    private val _webHintLoading = MutableStateFlow(false)
    val webHintLoading: StateFlow<Boolean> = _webHintLoading.asStateFlow()
    private val _webHintMessage = MutableStateFlow<String?>(null)
    val webHintMessage: StateFlow<String?> = _webHintMessage.asStateFlow()
    private val _pasteParsing = MutableStateFlow(false)
    val pasteParsing: StateFlow<Boolean> = _pasteParsing.asStateFlow()
    private val _pasteMessage = MutableStateFlow<String?>(null)
    val pasteMessage: StateFlow<String?> = _pasteMessage.asStateFlow()

    /**
     * Holds the catalog match for the current brand and name. While it is non-null,
     * scheduleWebLookup skips the network lookup.
     */
    private val _catalogProduct = MutableStateFlow<YarnLibProduct?>(null)
    val catalogProduct: StateFlow<YarnLibProduct?> = _catalogProduct.asStateFlow()
    private val _catalogNameSuggestions = MutableStateFlow<List<String>>(emptyList())
    val catalogNameSuggestions: StateFlow<List<String>> = _catalogNameSuggestions.asStateFlow()
    /**
     * Read from CustomYarnColorStore at construction and read again after each swatch is added, so
     * hexForNames and uniqueCustomName see the new colour.
     */
    private val _customColors = MutableStateFlow(CustomYarnColorStore.list())
    val customColors: StateFlow<List<YarnColorSwatch>> = _customColors.asStateFlow()

    /**
     * Filled by refreshTagOptions. It is internal so other code in the module can write it.
     */
    internal val _locationTags = MutableStateFlow<List<String>>(emptyList())
    val locationTags: StateFlow<List<String>> = _locationTags.asStateFlow()
    internal val _channelTags = MutableStateFlow<List<String>>(emptyList())
    val channelTags: StateFlow<List<String>> = _channelTags.asStateFlow()

    /**
     * Maps each trimmed, lower-cased name to the most recently updated yarn with that name. It
     * stays empty until init's load finishes, so setName finds no template before then.
     */
    private var yarnsByName: Map<String, Yarn> = emptyMap()
    /**
     * Each of these jobs holds a running debounced lookup, so scheduling a new lookup cancels the
     * previous one of the same kind.
     */
    private var lookupJob: Job? = null
    private var catalogJob: Job? = null
    /**
     * Collects image paths removed from an existing yarn. save deletes the ones the saved yarn no
     * longer references, then clears the list.
     */
    private val pendingImageDeletes = mutableListOf<String>()

    init {
        viewModelScope.launch {
            // One listAll result feeds the suggestions, the tag options and the name map, so all
            // of them reflect the same snapshot.
            val all = yarnRepo.listAll()
            _nameSuggestions.value = all.map { it.name }
                .distinct()
                .sorted()
            val stashBrands = all.mapNotNull { it.brand?.takeIf(String::isNotBlank) }
            // Stash brands and catalog brands are merged, and distinct runs before sorted, so a
            // brand in both lists appears once. Spellings that differ only in case count as
            // different brands.
            _brandSuggestions.value = (stashBrands + yarnLib.suggestBrands())
                .distinct()
                .sorted()
            refreshTagOptions(all)
            // When several yarns share a name, maxBy keeps the one with the largest updatedAt. For
            // example, two yarns named "Merino" updated at 100 and 200 map to the one at 200.
            // maxBy cannot throw here because groupBy never yields an empty group.
            yarnsByName = all.groupBy { it.name.trim().lowercase(Locale.ROOT) }
                .mapValues { (_, group) -> group.maxBy { it.updatedAt } }
            // For a new yarn, the form is seeded from the template yarn when one is given. If that
            // yarn is missing, the coroutine returns early and the blank form remains with no
            // catalog lookup.
            if (yarnId.isNullOrBlank()) {
                if (!templateFromYarnId.isNullOrBlank()) {
                    val template = yarnRepo.getById(templateFromYarnId) ?: return@launch
                    _form.value = template.toColorVariantForm()
                    _hint.value = "已带入「${template.name}」的公共信息，请填写新色号、重量与价格"
                    // The catalog lookup runs after the form is replaced, so it reads the
                    // template's brand and name.
                    scheduleCatalogLookup()
                } else {
                    scheduleCatalogLookup()
                }
                return@launch
            }
            // If the record is missing, the initial form stays in place. That form is already
            // marked not new and carries the given id.
            val yarn = yarnRepo.getById(yarnId) ?: return@launch
            _form.value = yarn.toForm()
            scheduleCatalogLookup()
        }
    }

    fun setEntryMode(mode: YarnEntryMode) {
        _form.update { it.copy(entryMode = mode) }
    }

    /**
     * Applies any transform atomically. Unlike the named setters, it starts no lookups.
     */
    fun update(block: YarnEditForm.() -> YarnEditForm) {
        _form.update(block)
    }

    /**
     * For a new yarn, a name change can copy common fields from the newest saved yarn with the
     * same name, matched case-insensitively after trimming. The copy happens only when the trimmed
     * name really changed ignoring case, so typing a trailing space after "Merino" does not
     * reapply the template over the user's edits.
     */
    fun setName(name: String) {
        // The old name is read before the update, so the comparison below uses the value from
        // before this keystroke.
        val previous = _form.value.name
        _form.update { it.copy(name = name) }
        scheduleNameBrandLookups()
        if (!_form.value.isNew) return
        val key = name.trim().lowercase(Locale.ROOT)
        if (key.isEmpty()) return
        if (previous.trim().equals(name.trim(), ignoreCase = true)) return
        val template = yarnsByName[key] ?: return
        applyCommonFieldsFrom(template)
    }

    /**
     * Unlike setName, picking a suggestion applies the template even when the name is unchanged,
     * so picking it again restores the copied fields.
     */
    fun selectNameSuggestion(name: String) {
        _form.update { it.copy(name = name) }
        scheduleNameBrandLookups()
        if (!_form.value.isNew) return
        val key = name.trim().lowercase(Locale.ROOT)
        val template = yarnsByName[key] ?: return
        applyCommonFieldsFrom(template)
    }

    fun setBrand(brand: String) {
        _form.update { it.copy(brand = brand) }
        scheduleNameBrandLookups()
    }

    /**
     * Null becomes an empty string, which save stores as null.
     */
    fun setStorageLocation(value: String?) {
        _form.update { it.copy(storageLocation = value.orEmpty()) }
    }

    fun setPurchaseChannel(value: String?) {
        _form.update { it.copy(purchaseChannel = value.orEmpty()) }
    }

    /**
     * The tag store is written synchronously, then the tag lists are rebuilt in a coroutine.
     */
    fun addLocationTag(name: String) {
        YarnTagOptionsStore.addLocation(name)
        refreshTagOptions()
    }

    /**
     * The tag store and all stored yarns are renamed first, then the form follows when its
     * location matches exactly, so the open form keeps pointing at the renamed tag. The refresh
     * then rebuilds the lists from the updated data.
     */
    fun renameLocationTag(from: String, to: String) {
        viewModelScope.launch {
            YarnTagOptionsStore.renameLocation(from, to)
            yarnRepo.renameStorageLocation(from, to)
            _form.update { f -> if (f.storageLocation == from) f.copy(storageLocation = to) else f }
            refreshTagOptions()
        }
    }

    /**
     * Passing null to renameStorageLocation clears the location on stored yarns, and the form's
     * location is cleared only when it matches exactly.
     */
    fun deleteLocationTag(name: String) {
        viewModelScope.launch {
            YarnTagOptionsStore.removeLocation(name)
            yarnRepo.renameStorageLocation(name, null)
            _form.update { f -> if (f.storageLocation == name) f.copy(storageLocation = "") else f }
            refreshTagOptions()
        }
    }

    /**
     * Same flow as addLocationTag, applied to purchase channels.
     */
    fun addChannelTag(name: String) {
        YarnTagOptionsStore.addChannel(name)
        refreshTagOptions()
    }

    /**
     * Same order as renameLocationTag: the store and the repository are updated first, then the
     * form, then the lists.
     */
    fun renameChannelTag(from: String, to: String) {
        viewModelScope.launch {
            YarnTagOptionsStore.renameChannel(from, to)
            yarnRepo.renamePurchaseChannel(from, to)
            _form.update { f -> if (f.purchaseChannel == from) f.copy(purchaseChannel = to) else f }
            refreshTagOptions()
        }
    }

    /**
     * Passing null to renamePurchaseChannel clears the channel on stored yarns, and the form's
     * channel is cleared only on an exact match.
     */
    fun deleteChannelTag(name: String) {
        viewModelScope.launch {
            YarnTagOptionsStore.removeChannel(name)
            yarnRepo.renamePurchaseChannel(name, null)
            _form.update { f -> if (f.purchaseChannel == name) f.copy(purchaseChannel = "") else f }
            refreshTagOptions()
        }
    }

    /**
     * Each tag list is the union of values used by stored yarns and values kept in
     * YarnTagOptionsStore, de-duplicated and sorted. init passes the list it already loaded to
     * skip a second listAll, and other callers pass nothing so the list is reloaded.
     */
    internal fun refreshTagOptions(allYarns: List<Yarn>? = null) {
        viewModelScope.launch {
            val all = allYarns ?: yarnRepo.listAll()
            // Blank locations and channels on stored yarns are left out of the lists.
            val fromData = all.mapNotNull { it.storageLocation?.takeIf(String::isNotBlank) }
            val fromDataCh = all.mapNotNull { it.purchaseChannel?.takeIf(String::isNotBlank) }
            _locationTags.value = (fromData + YarnTagOptionsStore.listLocations())
                .distinct()
                .sorted()
            _channelTags.value = (fromDataCh + YarnTagOptionsStore.listChannels())
                .distinct()
                .sorted()
        }
    }

    /**
     * Name and brand edits feed both lookups. The web lookup is scheduled first, so it checks the
     * catalog product as it was before this edit.
     */
    private fun scheduleNameBrandLookups() {
        scheduleWebLookup()
        scheduleCatalogLookup()
    }

    /**
     * Only a new yarn is looked up. A catalog hit cancels any pending lookup and returns, leaving
     * the current hint and message untouched.
     */
    private fun scheduleWebLookup() {
        if (!_form.value.isNew) return
        if (_catalogProduct.value != null) {
            lookupJob?.cancel()
            _webHintLoading.value = false
            return
        }
        val name = _form.value.name.trim()
        val brand = _form.value.brand.trim()
        // The pending job is cancelled before the blank check, so clearing either field also stops
        // an in-flight lookup and clears the hint.
        lookupJob?.cancel()
        if (name.isBlank() || brand.isBlank()) {
            _webHint.value = null
            _webHintMessage.value = null
            _webHintLoading.value = false
            return
        }
        lookupJob = viewModelScope.launch {
            // The 700 ms delay debounces typing. Each edit cancels the previous job, so the lookup
            // starts only after 700 ms with no name or brand change.
            delay(700)
            _webHintLoading.value = true
            _webHintMessage.value = "正在联网查找成分与密度…"
            yarnInfoLookup.lookup(brand, name)
                .onSuccess { hint ->
                    _webHint.value = hint
                    _webHintLoading.value = false
                    // A note from the hint takes priority. Otherwise the message says whether a
                    // fiber summary or a stitch gauge was found.
                    _webHintMessage.value = hint.note
                        ?: if (hint.fiberSummary == null && hint.gaugeStitches == null) {
                            "未找到可用参考信息"
                        } else {
                            "已找到参考信息，可点下方按钮填入"
                        }
                }
                .onFailure { e ->
                    _webHintLoading.value = false
                    _webHint.value = null
                    // The failure's message can be null, which clears the visible message.
                    _webHintMessage.value = e.message
                }
        }
    }

    /**
     * Fiber rows come from the hint's parts first. Failing that, one row is built from the fiber
     * summary at 0 percent, and failing that the form keeps its rows. For example, a hint with no
     * parts and the summary "wool" yields the single row ("wool", 0.0).
     */
    fun applyWebFiberHint() {
        val hint = _webHint.value ?: return
        _form.update {
            it.copy(
                fiberParts = hint.fiberParts.ifEmpty {
                    listOfNotNull(hint.fiberSummary?.let { s -> FiberPart(s, 0.0) })
                }.ifEmpty { it.fiberParts },
            )
        }
    }

    /**
     * Each field is replaced only when the hint carries a value for it, so missing values keep the
     * user's input.
     */
    fun applyWebGaugeHint() {
        val hint = _webHint.value ?: return
        _form.update {
            it.copy(
                weight = hint.weight ?: it.weight,
                gaugeStitches = hint.gaugeStitches?.toString() ?: it.gaugeStitches,
                gaugeRows = hint.gaugeRows?.toString() ?: it.gaugeRows,
                gaugeNeedleMm = hint.gaugeNeedleMm ?: it.gaugeNeedleMm,
            )
        }
    }

    /**
     * Images and the colour card image stay in place.
     */
    fun clearColor() {
        _form.update {
            it.copy(
                colorName = "",
                colorHex = "",
            )
        }
    }

    /**
     * Runs for both new and existing yarns. A blank brand clears the suggestions and the product
     * at once. A blank name clears only the product but still refreshes the name suggestions for
     * the brand.
     */
    private fun scheduleCatalogLookup() {
        val name = _form.value.name.trim()
        val brand = _form.value.brand.trim()
        catalogJob?.cancel()
        if (brand.isBlank()) {
            _catalogNameSuggestions.value = emptyList()
            _catalogProduct.value = null
            return
        }
        if (name.isBlank()) _catalogProduct.value = null
        catalogJob = viewModelScope.launch {
            // A 280 ms debounce. If a hit is applied before the web lookup's 700 ms delay ends,
            // applyCatalogProduct cancels that pending web lookup.
            delay(280)
            // Catalog searches run on the Default dispatcher, away from the main thread.
            _catalogNameSuggestions.value = withContext(Dispatchers.Default) {
                yarnLib.suggestNames(brand)
            }
            if (name.isBlank()) return@launch
            val hit = withContext(Dispatchers.Default) {
                yarnLib.findProduct(brand, name)
            }
            // Prefill happens only for a new yarn whose hit differs by id from the previous
            // product. A repeated lookup that finds the same product therefore does not overwrite
            // spec fields the user has since edited. An existing yarn only records the hit.
            val previous = _catalogProduct.value
            _catalogProduct.value = hit
            if (hit != null && _form.value.isNew && previous?.id != hit.id) {
                applyCatalogProduct(hit)
            }
        }
    }

    /**
     * Catalog values replace form fields only where the catalog has them, and brand takes the
     * catalog's spelling when it is non-blank. The web lookup is then cancelled and its hint
     * cleared.
     */
    private fun applyCatalogProduct(product: YarnLibProduct) {
        _form.update {
            it.copy(
                brand = product.brand.ifBlank { it.brand },
                thicknessMode = product.thicknessMode ?: it.thicknessMode,
                weight = product.weight ?: it.weight,
                nmValue = product.nmValue?.toString() ?: it.nmValue,
                fiberParts = product.fiberParts.ifEmpty { it.fiberParts },
                totalGrams = product.putupGrams?.toString() ?: it.totalGrams,
                gaugeRows = product.gaugeRows?.toString() ?: it.gaugeRows,
                gaugeStitches = product.gaugeStitches?.toString() ?: it.gaugeStitches,
                gaugeNeedleMm = product.gaugeNeedleMm ?: it.gaugeNeedleMm,
                yarnForm = product.yarnForm ?: it.yarnForm,
            )
        }
        val colorHint = if (product.colors.isNotEmpty()) "，可从色号中选择图片" else ""
        _hint.value = "已从基础库带入「${product.brand} ${product.name}」的规格$colorHint"
        lookupJob?.cancel()
        _webHint.value = null
        _webHintLoading.value = false
        _webHintMessage.value = null
    }

    /**
     * The hex is normalised to start with '#', so "A0B1C2" becomes "#A0B1C2", and a null hex gives
     * an empty string. A colour with an image path has its card image imported on the IO
     * dispatcher first.
     */
    fun selectCatalogColor(color: YarnLibColor) {
        val nameZh = color.displayLabel()
        val hex = color.hex?.let { if (it.startsWith("#")) it else "#$it" }.orEmpty()
        val path = color.imagePath
        viewModelScope.launch {
            if (path.isNullOrBlank()) {
                _form.update { it.copy(colorName = nameZh, colorHex = hex) }
                return@launch
            }
            val result = runCatching {
                withContext(Dispatchers.IO) { YarnLibMaterialize.importColorCardImage(path) }
            }
            result.onSuccess { imagePath ->
                _form.update {
                    it.copy(
                        colorName = nameZh,
                        colorHex = hex,
                        imagePaths = if (imagePath in it.imagePaths) {
                            it.imagePaths
                        } else {
                            it.imagePaths + imagePath
                        },
                        colorCardImagePath = imagePath,
                    )
                }
            }
            // Even when the import fails, the colour name and hex are still set before the error
            // is shown.
            result.onFailure { e ->
                _form.update { it.copy(colorName = nameZh, colorHex = hex) }
                _error.value = e.message ?: "色卡图片加载失败，已仅更新色号"
            }
        }
    }

    /**
     * Copies spec, price and gauge fields from the saved yarn, overwriting the form, and writes
     * empty values where the template has none. Fiber rows with a blank type are dropped. Colour,
     * images, notes, channel, location and yarn form are left alone.
     */
    private fun applyCommonFieldsFrom(template: Yarn) {
        _form.update {
            it.copy(
                brand = template.brand.orEmpty(),
                thicknessMode = template.thicknessMode,
                weight = template.weight,
                nmValue = template.nmValue?.toString().orEmpty(),
                fiberParts = decodeFiberParts(template.fiber).filter { part -> part.type.isNotBlank() },
                price = template.price?.toString().orEmpty(),
                totalGrams = template.totalGrams?.toString().orEmpty(),
                gaugeRows = template.gaugeRows?.toString().orEmpty(),
                gaugeStitches = template.gaugeStitches?.toString().orEmpty(),
                gaugeNeedleMm = template.gaugeNeedleMm,
            )
        }
        _hint.value = "已带入同名毛线「${template.name}」的公共信息（颜色/备注/渠道等需另行填写）"
    }

    /**
     * Replaces the whole colour list with this single swatch.
     */
    fun selectColor(swatch: YarnColorSwatch) {
        _form.update {
            it.copy(
                colorName = swatch.nameZh,
                colorHex = swatch.hex,
            )
        }
    }

    /**
     * Toggles one swatch name within the multi-colour list, matching case-insensitively, then
     * rebuilds the text and the hex. For example, toggling "Blue" in "Red、Blue" leaves "Red", and
     * the hex becomes Red's.
     */
    fun toggleColor(swatch: YarnColorSwatch) {
        val names = parseColorNames(_form.value.colorName).toMutableList()
        val idx = names.indexOfFirst { it.equals(swatch.nameZh, ignoreCase = true) }
        if (idx >= 0) names.removeAt(idx) else names.add(swatch.nameZh)
        applyColorNames(names)
    }

    /**
     * The text is kept exactly as typed, and the hex comes from the first name that resolves. If
     * no name resolves, the previous hex stays.
     */
    fun setColorText(text: String) {
        val names = parseColorNames(text)
        _form.update { it.copy(colorName = text, colorHex = hexForNames(names) ?: it.colorHex) }
    }

    /**
     * A custom name with no known swatch gets an empty hex.
     */
    fun selectCustomColor(name: String) {
        val n = name.trim()
        if (n.isBlank()) return
        _form.update { it.copy(colorName = n, colorHex = hexForNames(listOf(n)).orEmpty()) }
    }

    /**
     * Samples a colour from the cropped part of an image, saves it as a custom swatch and puts its
     * name into the form's colour list. Any failure along the way sets the error and leaves the
     * form unchanged.
     */
    fun addCustomColorFromCrop(uri: String, crop: ImageCropInsets) {
        viewModelScope.launch {
            _error.value = null
            runCatching {
                val full = ImageArgbDecoder.decode(uri, 1280)
                val patch = full.cropByInsets(crop.left, crop.top, crop.right, crop.bottom)
                val hex = averageHex(patch)
                val current = parseColorNames(_form.value.colorName)
                // Last entered name that has no palette or custom colour yet.
                val unassigned = current.lastOrNull { name ->
                    YarnColorPalette.findByName(name) == null &&
                        _customColors.value.none { it.nameZh.equals(name, ignoreCase = true) }
                }
                // With no such name, the swatch starts from the default label, and
                // uniqueCustomName appends a number when that label is taken.
                val baseName = unassigned?.takeIf(String::isNotBlank) ?: "自定义"
                val name = uniqueCustomName(baseName)
                val swatch = YarnColorSwatch(name, hex, 99)
                CustomYarnColorStore.add(swatch)
                _customColors.value = CustomYarnColorStore.list()
                val updated = current.toMutableList()
                // When an unassigned name exists, it is replaced in place by the swatch name.
                // Otherwise the swatch name is appended unless the list already holds it.
                val replaceIdx = if (unassigned != null) {
                    updated.indexOfFirst { it.equals(unassigned, ignoreCase = true) }
                } else {
                    -1
                }
                when {
                    replaceIdx >= 0 -> updated[replaceIdx] = name
                    updated.none { it.equals(name, ignoreCase = true) } -> updated.add(name)
                }
                applyColorNames(updated)
            }.onFailure { e ->
                _error.value = e.message ?: "取色失败"
            }
        }
    }

    /**
     * Switching to Nm fills nmValue from the form's text, or from the weight's default when the
     * text does not parse. It then derives the weight back from that value. Switching to Weight
     * keeps both values as they are.
     */
    fun setThicknessMode(mode: ThicknessMode) {
        _form.update { f ->
            when (mode) {
                ThicknessMode.Weight -> f.copy(thicknessMode = mode)
                ThicknessMode.Nm -> {
                    val nm = f.nmValue.toDoubleOrNull() ?: YarnWeightSpecs.defaultNmFor(f.weight)
                    val weight = nm?.let { YarnWeightSpecs.weightFromNm(it) } ?: f.weight
                    f.copy(
                        thicknessMode = mode,
                        nmValue = nm?.toString().orEmpty(),
                        weight = weight,
                    )
                }
            }
        }
    }

    /**
     * Choosing a weight overwrites nmValue with that weight's default, or with empty text when
     * there is no default.
     */
    fun setWeight(weight: YarnWeight) {
        _form.update {
            val nm = YarnWeightSpecs.defaultNmFor(weight)
            it.copy(
                weight = weight,
                nmValue = nm?.toString().orEmpty(),
            )
        }
    }

    /**
     * The text is kept as typed. Text that does not parse leaves the weight unchanged.
     */
    fun setNm(text: String) {
        val nm = text.toDoubleOrNull()
        _form.update {
            val weight = nm?.let { n -> YarnWeightSpecs.weightFromNm(n) } ?: it.weight
            it.copy(
                nmValue = text,
                weight = weight,
            )
        }
    }

    /**
     * A blank row added here is dropped by save if it is still blank.
     */
    fun addFiberRow() {
        _form.update { it.copy(fiberParts = it.fiberParts + FiberPart("", 0.0)) }
    }

    /**
     * Ignores blank types and the literal "其它" option. A type is added only if no row already has
     * it, ignoring case.
     */
    fun addFiberType(type: String) {
        val trimmed = type.trim()
        if (trimmed.isBlank() || trimmed == "其它") return
        _form.update { f ->
            if (f.fiberParts.any { it.type.equals(trimmed, ignoreCase = true) }) {
                f
            } else {
                f.copy(fiberParts = f.fiberParts + FiberPart(trimmed, 0.0))
            }
        }
    }

    /**
     * An index out of range leaves the form unchanged, and so does the "其它" option.
     */
    fun setFiberTypeAt(index: Int, type: String) {
        if (type.trim() == "其它") return
        _form.update { f ->
            if (index !in f.fiberParts.indices) return@update f
            f.copy(
                fiberParts = f.fiberParts.mapIndexed { i, part ->
                    if (i == index) part.copy(type = type) else part
                },
            )
        }
    }

    /**
     * Everything except digits and dots is removed before parsing, and the result is clamped to
     * 0..100. For example, "45%" gives 45.0, "150" gives 100.0, and "1.2.3" fails to parse and
     * becomes 0.0.
     */
    fun setFiberPercentAt(index: Int, percentText: String) {
        val percent = percentText
            .filter { it.isDigit() || it == '.' }
            .toDoubleOrNull()
            ?: 0.0
        _form.update { f ->
            if (index !in f.fiberParts.indices) return@update f
            f.copy(
                fiberParts = f.fiberParts.mapIndexed { i, part ->
                    if (i == index) part.copy(percent = percent.coerceIn(0.0, 100.0)) else part
                },
            )
        }
    }

    /**
     * The text is parsed as it is, so "45%" gives 0.0. Every row whose type matches exactly is
     * updated.
     */
    fun setFiberPercent(type: String, percentText: String) {
        val percent = percentText.toDoubleOrNull() ?: 0.0
        _form.update { f ->
            f.copy(
                fiberParts = f.fiberParts.map { part ->
                    if (part.type == type) part.copy(percent = percent) else part
                },
            )
        }
    }

    /**
     * An index out of range leaves the form unchanged.
     */
    fun removeFiberAt(index: Int) {
        _form.update { f ->
            if (index !in f.fiberParts.indices) return@update f
            f.copy(fiberParts = f.fiberParts.filterIndexed { i, _ -> i != index })
        }
    }

    fun removeFiber(type: String) {
        _form.update { it.copy(fiberParts = it.fiberParts.filter { part -> part.type != type }) }
    }

    fun addImageFromUri(uri: String) = addImages(listOf(uri))

    /**
     * Imports each URI in turn on the IO dispatcher and passes its list position along. A failure
     * sets the error but does not stop the rest, and all successful paths are appended in input
     * order in one update.
     */
    fun addImages(uris: List<String>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _error.value = null
            val added = mutableListOf<String>()
            uris.forEachIndexed { index, uri ->
                runCatching {
                    withContext(Dispatchers.IO) { importImage(uri, index) }
                }.onSuccess { added.add(it) }
                    .onFailure { e ->
                        _error.value = e.message ?: "图片导入失败"
                    }
            }
            if (added.isNotEmpty()) {
                _form.update { it.copy(imagePaths = it.imagePaths + added) }
            }
        }
    }

    /**
     * Moves a path already in the list to the front, making it the cover. Unknown paths are
     * ignored.
     */
    fun setCoverImage(path: String) {
        _form.update {
            if (path !in it.imagePaths) return@update it
            it.copy(imagePaths = listOf(path) + it.imagePaths.filter { p -> p != path })
        }
    }

    /**
     * Only a path already in imagePaths can become the colour card image.
     */
    fun setColorCardImage(path: String) {
        _form.update {
            if (path !in it.imagePaths) return@update it
            it.copy(colorCardImagePath = path)
        }
    }

    /**
     * Uses the form's barcode if present, or else allocates the next app code from the repository.
     * It then exports a Code 128 PNG, and on success the form records the code, its sequence, the
     * image path and whether the image reached the gallery.
     */
    fun generateBarcode() {
        if (_barcodeGenerating.value) return
        viewModelScope.launch {
            _error.value = null
            _barcodeGenerating.value = true
            runCatching {
                val current = _form.value.barcode.trim()
                val code = current.ifBlank {
                    YarnBarcodeCodes.allocateNext(yarnRepo)
                }
                val saved = BarcodeImageSaver.exportCode128(code, "barcode_$code.png")
                Triple(code, saved.appFilePath, saved.savedToGallery)
            }.onSuccess { (code, path, savedToGallery) ->
                _form.update {
                    it.copy(
                        barcode = code,
                        barcodeSeqText = YarnBarcodeCodes.sequenceOf(code)?.toString().orEmpty(),
                        barcodeImagePath = path,
                        barcodeSavedToGallery = savedToGallery,
                    )
                }
            }.onFailure { e ->
                _error.value = e.message ?: "生成条码图片失败"
            }
            // Reset after both success and failure, so the button becomes usable again.
            _barcodeGenerating.value = false
        }
    }

    /**
     * The file name is the last path segment. Only when that segment is blank is a name built from
     * the barcode or the current time. An exception during the copy counts as a failed export.
     */
    fun exportBarcodeImage() {
        val path = _form.value.barcodeImagePath
        if (path.isBlank()) return
        viewModelScope.launch {
            _barcodeExportMessage.value = null
            val fileName = path.substringAfterLast('/').ifBlank {
                "barcode_${_form.value.barcode.ifBlank { System.currentTimeMillis() }}.png"
            }
            val result = runCatching {
                BarcodeImageSaver.copyPngToGallery(path, fileName)
            }.getOrDefault(false)
            if (result) {
                _form.update { it.copy(barcodeSavedToGallery = true) }
                _barcodeExportMessage.value = "已导出到相册 Pictures/Lorlenor/Barcodes"
            } else {
                _barcodeExportMessage.value = "导出失败"
            }
        }
    }

    /**
     * The colour card path survives only if it is not the removed path and is still in the list.
     * Otherwise it becomes null.
     */
    fun removeImage(path: String) {
        _form.update { f ->
            val imagePaths = f.imagePaths - path
            val colorCard = f.colorCardImagePath?.takeIf { it != path && it in imagePaths }
            f.copy(
                imagePaths = imagePaths,
                colorCardImagePath = colorCard,
            )
        }
        // For an existing yarn, the file is deleted only after a save that no longer refers to it.
        if (_form.value.isNew) fileStore.deleteIfExists(path) else pendingImageDeletes.add(path)
    }

    /**
     * Keeps at most five digits, and a number of at least 1 becomes a formatted app code. A blank
     * or zero sequence drops an app-generated barcode but keeps any other non-blank one. For
     * example, "12" gives formatCode(12), while "0" on an app code gives an empty barcode.
     */
    fun setBarcodeSequence(text: String) {
        val filtered = text.filter { it.isDigit() }.take(5)
        _form.update { f ->
            val n = filtered.toIntOrNull()?.takeIf { it >= 1 }
            val code = when {
                n != null -> YarnBarcodeCodes.formatCode(n)
                YarnBarcodeCodes.isAppGenerated(f.barcode) -> ""
                f.barcode.isNotBlank() -> f.barcode
                else -> ""
            }
            f.copy(barcode = code, barcodeSeqText = filtered)
        }
    }

    /**
     * A scanned code is normalised, and the form switches back to manual entry.
     */
    fun applyScannedBarcode(code: String) {
        val normalized = YarnBarcodeCodes.normalizeScanned(code)
        _form.update {
            it.copy(
                barcode = normalized,
                barcodeSeqText = YarnBarcodeCodes.sequenceOf(normalized)?.toString().orEmpty(),
                entryMode = YarnEntryMode.Manual,
            )
        }
    }

    /**
     * The paste text is read before the guard and the launch, so edits made while parsing are not
     * included.
     */
    fun parsePasteText() {
        val text = _form.value.pasteText
        if (_pasteParsing.value) return
        viewModelScope.launch {
            _pasteParsing.value = true
            _pasteMessage.value = "正在解析…"
            _error.value = null
            yarnTextParser.parse(text)
                .onSuccess { parsed ->
                    applyParseResult(parsed)
                    _pasteParsing.value = false
                    _pasteMessage.value = "已填入解析结果，请核对后保存"
                }
                .onFailure { e ->
                    _pasteParsing.value = false
                    _pasteMessage.value = e.message ?: "解析失败"
                }
        }
    }

    /**
     * Merges parsed fields over the form, taking each one only when it is present and non-blank. A
     * parsed colour name is matched to a palette swatch, first exactly ignoring case and then by
     * containing a swatch name, so the palette's name and hex win over the parsed values.
     */
    private fun applyParseResult(r: YarnTextParseResult) {
        _form.update { f ->
            val colorSwatch = r.colorName?.trim()?.takeIf { it.isNotBlank() }?.let { color ->
                YarnColorPalette.ALL.firstOrNull { it.nameZh.equals(color, ignoreCase = true) }
                    ?: YarnColorPalette.ALL.firstOrNull { color.contains(it.nameZh) }
            }
            val fiberParts = when {
                r.fiberParts.isNotEmpty() -> r.fiberParts
                // A fiber summary with no parts becomes one row at 0 percent.
                r.fiberSummary != null -> listOf(FiberPart(r.fiberSummary!!, 0.0))
                else -> f.fiberParts
            }
            // A parsed barcode is normalised the same way a scanned one is, and its sequence text
            // is derived from it.
            val barcode = r.barcode?.takeIf { it.isNotBlank() }?.let(YarnBarcodeCodes::normalizeScanned)
            f.copy(
                name = r.name?.takeIf { it.isNotBlank() } ?: f.name,
                brand = r.brand?.takeIf { it.isNotBlank() } ?: f.brand,
                colorName = colorSwatch?.nameZh
                    ?: r.colorName?.trim()?.takeIf { it.isNotBlank() }
                    ?: f.colorName,
                colorHex = colorSwatch?.hex
                    ?: r.colorHex?.takeIf { it.isNotBlank() }
                    ?: f.colorHex,
                thicknessMode = r.thicknessMode ?: f.thicknessMode,
                weight = r.weight ?: f.weight,
                nmValue = r.nmValue?.toString() ?: f.nmValue,
                price = r.price?.toString() ?: f.price,
                totalGrams = r.totalGrams?.toString() ?: f.totalGrams,
                gaugeRows = r.gaugeRows?.toString() ?: f.gaugeRows,
                gaugeStitches = r.gaugeStitches?.toString() ?: f.gaugeStitches,
                gaugeNeedleMm = r.gaugeNeedleMm ?: f.gaugeNeedleMm,
                fiberParts = fiberParts,
                barcode = barcode ?: f.barcode,
                barcodeSeqText = barcode?.let { YarnBarcodeCodes.sequenceOf(it)?.toString().orEmpty() }
                    ?: f.barcodeSeqText,
                notes = r.notes?.takeIf { it.isNotBlank() } ?: f.notes,
                forSale = r.forSale ?: f.forSale,
                purchaseChannel = r.purchaseChannel?.takeIf { it.isNotBlank() } ?: f.purchaseChannel,
                storageLocation = r.storageLocation?.takeIf { it.isNotBlank() } ?: f.storageLocation,
                purchasedAtText = r.purchasedAtDate?.takeIf { it.isNotBlank() } ?: f.purchasedAtText,
                yarnForm = r.yarnForm ?: f.yarnForm,
            )
        }
        // The web lookup is scheduled again for the possibly new name and brand, but the catalog
        // lookup is not.
        scheduleWebLookup()
    }

    /**
     * A draft skips the name and colour checks and falls back to a default name.
     */
    fun save(asDraft: Boolean = false) {
        viewModelScope.launch {
            val f = _form.value
            val name = f.name.trim()
            if (name.isBlank() && !asDraft) {
                _error.value = "请填写名称"
                return@launch
            }
            val finalName = name.ifBlank { "未命名毛线" }
            val colorName = f.colorName.trim()
            if (colorName.isBlank() && !asDraft) {
                _error.value = "请选择颜色或色号"
                return@launch
            }
            val now = currentTimeMillis()
            val total = f.totalGrams.toDoubleOrNull()
            // The stored record is fetched so the remaining grams and the sold and liked flags
            // carry over.
            val existing = if (!f.isNew) yarnRepo.getById(f.id) else null
            // A changed total shifts the remaining grams by the same amount.
            val remaining = when {
                // For example, an existing total of 100 with 40 remaining and a new total of 150
                // gives a delta of 50 and a result of 90. A new total of 30 gives 40 - 70 = -30,
                // clamped to 0. A blank total keeps the stored remaining grams.
                existing == null -> total
                total == null -> existing.remainingGrams
                existing.totalGrams == null -> existing.remainingGrams ?: total
                else -> {
                    val delta = total - existing.totalGrams!!
                    val base = existing.remainingGrams ?: existing.totalGrams!!
                    (base + delta).coerceIn(0.0, total)
                }
            }
            // A blank or unparseable date falls back to the start of today.
            val purchasedAt = parseDate(f.purchasedAtText) ?: startOfDayMillis(now)
            val barcode = f.barcode.trim().ifBlank { null }
            // Each lookup key for the code is tried until one matches. A match on another yarn's
            // id stops the save with an error, while a match on this yarn is allowed.
            barcode?.let { code ->
                var dup: Yarn? = null
                for (key in YarnBarcodeCodes.lookupKeys(code)) {
                    dup = yarnRepo.findByBarcode(key)
                    if (dup != null) break
                }
                if (dup != null && dup.id != f.id) {
                    _error.value = "条码 ${YarnBarcodeCodes.displayLabel(code)} 已对应「${dup.name}」"
                    return@launch
                }
            }
            // Runs only after the duplicate check has passed.
            barcode?.let { code ->
                YarnBarcodeCodes.sequenceOf(code)?.let(YarnBarcodeCodes::noteAssigned)
            }
            // Fiber rows are trimmed and blank ones dropped, and the colour card is kept only when
            // it is still among the images.
            val yarn = Yarn(
                id = f.id.ifBlank { randomUuid() },
                name = finalName,
                brand = f.brand.trim().ifBlank { null },
                colorName = colorName,
                colorHex = f.colorHex.trim().ifBlank { null },
                weight = f.weight,
                nmValue = f.nmValue.toDoubleOrNull(),
                thicknessMode = f.thicknessMode,
                fiber = encodeFiberParts(f.fiberParts.map { it.copy(type = it.type.trim()) }.filter { it.type.isNotBlank() }),
                price = f.price.toDoubleOrNull(),
                totalGrams = total,
                remainingGrams = remaining,
                gaugeStitches = f.gaugeStitches.toDoubleOrNull(),
                gaugeRows = f.gaugeRows.toDoubleOrNull(),
                gaugeNeedleMm = f.gaugeNeedleMm,
                barcode = barcode,
                imagePaths = f.imagePaths,
                colorCardImagePath = f.colorCardImagePath?.takeIf { it in f.imagePaths },
                notes = f.notes.trim().ifBlank { null },
                forSale = f.forSale,
                sold = if (f.isNew) false else (existing?.sold ?: false),
                liked = if (f.isNew) false else (existing?.liked ?: false),
                purchaseChannel = f.purchaseChannel.trim().ifBlank { null },
                storageLocation = f.storageLocation.trim().ifBlank { null },
                purchasedAt = purchasedAt,
                yarnForm = f.yarnForm,
                isDraft = asDraft,
                createdAt = if (f.isNew) now else f.createdAt,
                updatedAt = now,
            )
            // Saved tags go into the store so they appear as options next time.
            yarn.storageLocation?.let(YarnTagOptionsStore::addLocation)
            yarn.purchaseChannel?.let(YarnTagOptionsStore::addChannel)
            yarnRepo.upsert(yarn)
            // Files are deleted only after the upsert, and only those missing from the saved image
            // list, so a path removed and then re-added is kept.
            pendingImageDeletes.filter { it !in yarn.imagePaths }.forEach { fileStore.deleteIfExists(it) }
            pendingImageDeletes.clear()
            _saved.value = true
        }
    }

    /**
     * Names are joined with "、", which parseColorNames splits on again.
     */
    private fun applyColorNames(names: List<String>) {
        _form.update {
            it.copy(
                colorName = names.joinToString("、"),
                colorHex = hexForNames(names).orEmpty(),
            )
        }
    }

    /**
     * Returns the hex of the first name that resolves, checking the palette before custom
     * swatches. For example, ["Unknown", "Red"] returns Red's hex.
     */
    private fun hexForNames(names: List<String>): String? {
        for (name in names) {
            val hex = YarnColorPalette.findByName(name)?.hex
                ?: _customColors.value.firstOrNull { it.nameZh.equals(name, ignoreCase = true) }?.hex
            if (!hex.isNullOrBlank()) return hex
        }
        return null
    }

    /**
     * Compares names case-insensitively against palette and custom swatches, and counts up from 2.
     * For example, if "Moss" and "Moss2" are taken, the result is "Moss3".
     */
    private fun uniqueCustomName(base: String): String {
        val preset = YarnColorPalette.ALL + _customColors.value
        val used = preset.map { it.nameZh.lowercase(Locale.ROOT) }.toSet()
        val seed = base.trim().ifBlank { "自定义" }
        if (seed.lowercase(Locale.ROOT) !in used) return seed
        var i = 2
        while ("${seed}${i}".lowercase(Locale.ROOT) in used) i++
        return "${seed}${i}"
    }
}

/**
 * Uses the default locale and the default time zone.
 */
private fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))

/**
 * Returns null for blank or unparseable text. SimpleDateFormat is lenient by default, so
 * out-of-range fields roll over instead of failing.
 */
private fun parseDate(text: String): Long? {
    val trimmed = text.trim()
    if (trimmed.isBlank()) return null
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(trimmed)?.time
    }.getOrNull()
}

// Truncates a timestamp to the start of its day by round-tripping through the date format.
private fun startOfDayMillis(now: Long): Long = parseDate(formatDate(now)) ?: now

/**
 * Rebuilds the form from a stored yarn. A missing purchase date shows today, and blank fiber types
 * are dropped.
 */
private fun Yarn.toForm(): YarnEditForm = YarnEditForm(
    id = id,
    name = name,
    brand = brand.orEmpty(),
    colorName = colorName,
    colorHex = colorHex.orEmpty(),
    thicknessMode = thicknessMode,
    weight = weight,
    nmValue = nmValue?.toString().orEmpty(),
    fiberParts = decodeFiberParts(fiber).filter { it.type.isNotBlank() },
    price = price?.toString().orEmpty(),
    totalGrams = totalGrams?.toString().orEmpty(),
    gaugeRows = gaugeRows?.toString().orEmpty(),
    gaugeStitches = gaugeStitches?.toString().orEmpty(),
    gaugeNeedleMm = gaugeNeedleMm,
    barcode = barcode.orEmpty(),
    barcodeSeqText = YarnBarcodeCodes.sequenceOf(barcode.orEmpty())?.toString().orEmpty(),
    imagePaths = imagePaths,
    colorCardImagePath = colorCardImagePath,
    notes = notes.orEmpty(),
    forSale = forSale,
    purchaseChannel = purchaseChannel.orEmpty(),
    storageLocation = storageLocation.orEmpty(),
    purchasedAtText = purchasedAt?.let { formatDate(it) } ?: formatDate(com.lorlenor.shared.platform.currentTimeMillis()),
    yarnForm = yarnForm,
    isDraft = isDraft,
    createdAt = createdAt,
    isNew = false,
    entryMode = YarnEntryMode.Manual,
)

/**
 * Builds a new form that shares the template's name, brand, specs, gauge, notes, location and sale
 * flag. It clears colour, price, total grams, barcode, images, channel and purchase date, so save
 * falls back to the start of today.
 */
private fun Yarn.toColorVariantForm(): YarnEditForm = YarnEditForm(
    id = randomUuid(),
    name = name,
    brand = brand.orEmpty(),
    colorName = "",
    colorHex = "",
    thicknessMode = thicknessMode,
    weight = weight,
    nmValue = nmValue?.toString().orEmpty(),
    fiberParts = decodeFiberParts(fiber).filter { it.type.isNotBlank() },
    price = "",
    totalGrams = "",
    gaugeRows = gaugeRows?.toString().orEmpty(),
    gaugeStitches = gaugeStitches?.toString().orEmpty(),
    gaugeNeedleMm = gaugeNeedleMm,
    barcode = "",
    barcodeSeqText = "",
    imagePaths = emptyList(),
    colorCardImagePath = null,
    notes = notes.orEmpty(),
    forSale = forSale,
    purchaseChannel = "",
    storageLocation = storageLocation.orEmpty(),
    purchasedAtText = "",
    yarnForm = yarnForm,
    isDraft = false,
    createdAt = currentTimeMillis(),
    isNew = true,
    entryMode = YarnEntryMode.Manual,
)

/**
 * Splits on the enumeration comma, ASCII and full-width commas, slash and pipe, then drops empty
 * entries. For example, "红, 蓝 /" gives ["红", "蓝"].
 */
fun parseColorNames(raw: String): List<String> =
    raw.split('、', ',', '，', '/', '|').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Averages the red, green and blue channels of ARGB pixels using integer division and ignores
 * alpha. For example, pixels 0xFF102030 and 0xFF304050 give #203040.
 */
private fun averageHex(image: ArgbImage): String {
    var r = 0L
    var g = 0L
    var b = 0L
    for (p in image.pixels) {
        r += (p shr 16) and 0xFF
        g += (p shr 8) and 0xFF
        b += p and 0xFF
    }
    // An empty image divides by 1 and yields #000000.
    val n = image.pixels.size.coerceAtLeast(1)
    return "#%02X%02X%02X".format((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
}
