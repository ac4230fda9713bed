/*
 * Builds a resource pack from item, block and GUI definitions. It empties a work directory, copies
 * loose Blockbench files from the data directory into it, and then writes each item's texture,
 * model and item definition, the base-material models that carry custom model data overrides, the
 * note block models and blockstate, and a GUI bitmap font. Last, it zips the work directory and
 * hashes the zip. Several writers reuse a file already in the work directory before generating
 * one, so the copy step has to run before them. When nothing is found, a coloured placeholder
 * texture or a minimal model is written instead.
 */
package dev.peltavia.resourcepack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.peltavia.block.CustomBlockDefinition;
import dev.peltavia.gui.CustomGuiDefinition;
import dev.peltavia.item.CustomItemDefinition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.Instrument;
import org.bukkit.Material;

public final class ResourcePackGenerator {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path dataDirectory;
    private final Path workDirectory;
    private final Path outputZip;
    /**
     * Written verbatim into pack.mcmeta.
     */
    private final int packFormat;
    /**
     * Used only for copied Blockbench assets and the font file; items, blocks and GUIs build their
     * paths from their own key namespaces.
     */
    private final String namespace;
    private final Logger logger;

    public ResourcePackGenerator(Path dataDirectory, Path workDirectory, Path outputZip, int packFormat, String namespace, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.workDirectory = workDirectory;
        this.outputZip = outputZip;
        this.packFormat = packFormat;
        this.namespace = namespace;
        this.logger = logger;
    }

    /**
     * The order of steps matters. Cleaning first keeps files from earlier builds out of the zip.
     * The Blockbench copy runs before the item and block writers, because they check whether a
     * texture or model already exists at the target. The zip and hash come last so they cover
     * every written file. Overrides are grouped by base material in an EnumMap, so base models are
     * written in Material declaration order.
     */
    public PackBuildResult build(Collection<CustomItemDefinition> items, Collection<CustomBlockDefinition> blocks, Collection<CustomGuiDefinition> guis) throws Exception {
        cleanWorkDirectory();
        copyBlockbenchAssets();
        writePackMcmeta();

        Map<Material, List<ModelOverride>> overridesByMaterial = new EnumMap<>(Material.class);
        for (CustomItemDefinition item : items) {
            writeCustomItem(item);
            overridesByMaterial.computeIfAbsent(item.baseMaterial(), ignored -> new ArrayList<>())
                    .add(new ModelOverride(item.customModelData(), item.resourcePackModelPath()));
        }

        writeBaseItemModels(overridesByMaterial);
        writeBlockModels(blocks);
        writeGuiTexturesAndFont(guis);
        zipDirectory();
        return new PackBuildResult(outputZip, sha1(outputZip));
    }

    private void writePackMcmeta() throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("pack", Map.of(
                "pack_format", packFormat,
                "description", "PeltaVia generated resource pack"
        ));
        // Only the pack_format and description keys are written.
        writeJson(workDirectory.resolve("pack.mcmeta"), root);
    }

    /**
     * Texture precedence is: the item's own texture file, which replaces any Blockbench copy at
     * the same path; then a Blockbench copy already in the work directory; then a generated
     * placeholder seeded with the custom model data.
     */
    private void writeCustomItem(CustomItemDefinition item) throws IOException {
        String texturePath = "assets/" + item.key().namespace() + "/textures/item/" + item.key().value() + ".png";
        Path targetTexture = workDirectory.resolve(texturePath);
        Files.createDirectories(targetTexture.getParent());
        if (Files.exists(item.texturePath())) {
            Files.copy(item.texturePath(), targetTexture, StandardCopyOption.REPLACE_EXISTING);
        } else if (Files.exists(targetTexture)) {
            logger.info("Using Blockbench texture for " + item.key() + ": " + targetTexture);
        } else {
            logger.warning("Missing texture for " + item.key() + ": " + item.texturePath() + ". Using generated fallback texture.");
            writeFallbackTexture(targetTexture, item.customModelData());
        }

        Path targetModel = workDirectory.resolve(item.key().path("models/item", ".json"));
        if (item.modelPath() != null && Files.exists(item.modelPath())) {
            Files.createDirectories(targetModel.getParent());
            // The extension check ignores case, so "Sword.BBMODEL" is converted as well.
            // Conversion can overwrite targetTexture with the texture embedded in the .bbmodel,
            // replacing the texture placed above.
            if (item.modelPath().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
                writeBlockbenchModel(item.modelPath(), targetModel, targetTexture, item.key().namespace() + ":item/" + item.key().value());
            } else {
                Files.copy(item.modelPath(), targetModel, StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            // A null model path means no model was configured, so only a configured but absent
            // path logs a warning.
            if (item.modelPath() != null) {
                logger.warning("Missing model for " + item.key() + ": " + item.modelPath());
            }
            if (Files.exists(targetModel)) {
                logger.info("Using Blockbench model for " + item.key() + ": " + targetModel);
            } else {
                // The generated model is a flat item/generated model whose layer0 is the texture
                // written above.
                Map<String, Object> model = new LinkedHashMap<>();
                model.put("parent", "item/generated");
                model.put("textures", Map.of("layer0", item.key().namespace() + ":item/" + item.key().value()));
                writeJson(targetModel, model);
            }
        }

        // Each custom item also gets its own item definition pointing straight at its model.
        Map<String, Object> itemDefinition = new LinkedHashMap<>();
        itemDefinition.put("model", Map.of(
                "type", "minecraft:model",
                "model", item.key().namespace() + ":item/" + item.key().value()
        ));
        writeJson(workDirectory.resolve(item.key().path("items", ".json")), itemDefinition);
    }

    private void writeBaseItemModels(Map<Material, List<ModelOverride>> overridesByMaterial) throws IOException {
        for (Map.Entry<Material, List<ModelOverride>> entry : overridesByMaterial.entrySet()) {
            String materialName = entry.getKey().name().toLowerCase(Locale.ROOT);
            List<ModelOverride> overrides = entry.getValue();
            // Sorting in place orders both the legacy overrides and the modern range entries below
            // by ascending custom model data; for example, data values 3 and 1 on one material
            // come out as 1, 3 in both files.
            overrides.sort(Comparator.comparingInt(ModelOverride::customModelData));

            List<Map<String, Object>> overrideJson = new ArrayList<>();
            for (ModelOverride override : overrides) {
                overrideJson.add(Map.of(
                        "predicate", Map.of("custom_model_data", override.customModelData()),
                        "model", override.modelPath()
                ));
            }

            // Legacy resource packs use model overrides. The base model keeps the vanilla look of
            // the material: a block item shows its block model, and a tool is held as a tool.
            Map<String, Object> baseModel = new LinkedHashMap<>();
            // A block material's base model inherits the vanilla block model and needs no texture
            // entry.
            if (entry.getKey().isBlock()) {
                baseModel.put("parent", "minecraft:block/" + materialName);
            } else {
                // The pattern requires an underscore before the tool word. For example,
                // diamond_sword and netherite_pickaxe get item/handheld, while diamond gets
                // item/generated.
                baseModel.put("parent", materialName.matches(".*_(sword|pickaxe|axe|shovel|hoe)") ? "item/handheld" : "item/generated");
                baseModel.put("textures", Map.of("layer0", "minecraft:item/" + materialName));
            }
            baseModel.put("overrides", overrideJson);
            writeJson(workDirectory.resolve("assets/minecraft/models/item/" + materialName + ".json"), baseModel);

            // Item definitions under assets/minecraft/items dispatch on custom model data.
            List<Map<String, Object>> modernEntries = new ArrayList<>();
            for (ModelOverride override : overrides) {
                modernEntries.add(Map.of(
                        "threshold", override.customModelData(),
                        "model", Map.of(
                                "type", "minecraft:model",
                                "model", override.modelPath()
                        )
                ));
            }

            // If the custom model data matches no entry, the fallback renders the vanilla item
            // model for the material.
            Map<String, Object> modernBase = new LinkedHashMap<>();
            modernBase.put("model", Map.of(
                    "type", "minecraft:range_dispatch",
                    "property", "minecraft:custom_model_data",
                    "entries", modernEntries,
                    "fallback", Map.of(
                            "type", "minecraft:model",
                            "model", "minecraft:item/" + materialName
                    )
            ));
            writeJson(workDirectory.resolve("assets/minecraft/items/" + materialName + ".json"), modernBase);
        }
    }

    private void writeBlockModels(Collection<CustomBlockDefinition> blocks) throws IOException {
        Map<String, String> noteBlockModels = new LinkedHashMap<>();
        for (CustomBlockDefinition block : blocks) {
            Path modelPath = workDirectory.resolve(block.key().path("models/block", ".json"));
            // Blocks look up Blockbench sources only in blockbench/models/blocks, .bbmodel before
            // .json. Model precedence: a Blockbench source (a .json model copied byte for byte, a
            // .bbmodel converted), then a model already copied into the work directory, then a
            // generated cube_all model.
            Path blockbenchModel = findBlockbenchModel("blocks", block.key().value());
            // Only the .json suffix is checked here; anything else that findBlockbenchModel
            // returns is a .bbmodel and gets converted.
            if (blockbenchModel != null && blockbenchModel.getFileName().toString().endsWith(".json")) {
                Files.createDirectories(modelPath.getParent());
                Files.copy(blockbenchModel, modelPath, StandardCopyOption.REPLACE_EXISTING);
            } else if (blockbenchModel != null) {
                Path texturePath = workDirectory.resolve(block.key().path("textures/block", ".png"));
                // Conversion can write the embedded texture to the block texture path, so the
                // existence check below then finds it and skips the placeholder.
                writeBlockbenchModel(blockbenchModel, modelPath, texturePath, block.key().namespace() + ":block/" + block.key().value());
            } else if (Files.exists(modelPath)) {
                logger.info("Using Blockbench block model for " + block.key() + ": " + modelPath);
            } else {
                Map<String, Object> model = new LinkedHashMap<>();
                model.put("parent", "minecraft:block/cube_all");
                model.put("textures", Map.of("all", block.key().namespace() + ":block/" + block.key().value()));
                writeJson(modelPath, model);
            }

            // This check runs after the model step, so a texture extracted from a .bbmodel or
            // copied from Blockbench files counts as present.
            Path texturePath = workDirectory.resolve(block.key().path("textures/block", ".png"));
            if (Files.exists(texturePath)) {
                logger.info("Using Blockbench block texture for " + block.key() + ": " + texturePath);
            } else {
                Files.createDirectories(texturePath.getParent());
                // The placeholder colour is seeded with the note value, so blocks that share a
                // note also share a placeholder colour.
                writeFallbackTexture(texturePath, block.note());
            }

            // Only the unpowered state is mapped. Powered variants of the same instrument and note
            // keep the vanilla note_block model in writeNoteBlockStates. A later block with the
            // same instrument and note replaces an earlier one's model.
            noteBlockModels.put(noteBlockKey(block.instrument(), block.note(), false), block.key().namespace() + ":block/" + block.key().value());
        }

        writeNoteBlockStates(noteBlockModels);
    }

    private void writeGuiTexturesAndFont(Collection<CustomGuiDefinition> guis) throws IOException {
        // With no GUIs, no font file is written at all.
        if (guis.isEmpty()) {
            return;
        }

        JsonArray providers = new JsonArray();
        for (CustomGuiDefinition gui : guis) {
            Path targetTexture = workDirectory.resolve(gui.key().path("textures/gui", ".png"));
            Files.createDirectories(targetTexture.getParent());
            if (Files.exists(gui.texturePath())) {
                writeGuiTexture(gui, targetTexture);
            } else {
                logger.warning("Missing GUI texture for " + gui.key() + ": " + gui.texturePath() + ". Using generated fallback texture.");
                writeFallbackGuiTexture(targetTexture, gui.rows());
            }

            JsonObject provider = new JsonObject();
            provider.addProperty("type", "bitmap");
            // The file reference uses the GUI key's namespace, matching where the texture was
            // written, while the font file itself goes under the generator's namespace.
            provider.addProperty("file", gui.key().namespace() + ":gui/" + gui.key().value() + ".png");
            provider.addProperty("ascent", gui.ascent());
            provider.addProperty("height", gui.height());
            JsonArray chars = new JsonArray();
            // Each provider maps exactly one character to the whole GUI image.
            chars.add(gui.unicode());
            provider.add("chars", chars);
            providers.add(provider);
        }

        JsonObject font = new JsonObject();
        font.add("providers", providers);
        // The JsonObject is converted to plain objects so that writeJson serializes it with the
        // same Gson settings as every other file.
        writeJson(workDirectory.resolve("assets/" + namespace + "/font/gui.json"), GSON.fromJson(font, Object.class));
    }

    private void writeGuiTexture(CustomGuiDefinition gui, Path targetTexture) throws IOException {
        // With no width and no offset there is nothing to reshape, so the image is copied
        // unchanged.
        if (gui.width() <= 0 && gui.xOffset() == 0) {
            Files.copy(gui.texturePath(), targetTexture, StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        BufferedImage source = ImageIO.read(gui.texturePath().toFile());
        // ImageIO returns null for formats it cannot decode; such a file is copied as-is rather
        // than failing the build.
        if (source == null) {
            Files.copy(gui.texturePath(), targetTexture, StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        // The canvas keeps the source height. For a width of 256 and an offset of 8, a 176x222
        // source lands at x 8 to 183 on a 256x222 transparent canvas. Pixels pushed past the right
        // edge are clipped.
        int canvasWidth = gui.width() > 0 ? gui.width() : source.getWidth();
        BufferedImage canvas = new BufferedImage(canvasWidth, source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = canvas.createGraphics();
        graphics.drawImage(source, gui.xOffset(), 0, null);
        graphics.dispose();
        ImageIO.write(canvas, "png", targetTexture.toFile());
    }

    private void writeFallbackGuiTexture(Path target, int rows) throws IOException {
        int width = 176;
        // Six or more rows use the 222-pixel height. Otherwise every row adds 18 pixels to a base
        // of 114; for example, 3 rows give 168.
        int height = rows >= 6 ? 222 : 114 + rows * 18;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Color shadow = new Color(55, 55, 55, 255);
        Color body = new Color(198, 198, 198, 255);
        Color light = new Color(255, 255, 255, 255);
        Color slot = new Color(139, 139, 139, 255);
        Color slotDark = new Color(85, 85, 85, 255);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // A one-pixel dark outline surrounds the grey body; the two loops below add a
                // light line just inside the top and left edges.
                boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                image.setRGB(x, y, (border ? shadow : body).getRGB());
            }
        }
        for (int x = 1; x < width - 1; x++) {
            image.setRGB(x, 1, light.getRGB());
        }
        for (int y = 1; y < height - 1; y++) {
            image.setRGB(1, y, light.getRGB());
        }

        // The container grid starts at y 17 with the requested number of rows. The three-row
        // inventory and the single hotbar row are placed relative to the bottom, at height - 96
        // and height - 24. For rows = 6 (height 222), the container ends at y 124 and the
        // inventory starts at y 126.
        drawSlotGrid(image, 7, 17, 9, rows, slot, slotDark, light);
        drawSlotGrid(image, 7, height - 96, 9, 3, slot, slotDark, light);
        drawSlotGrid(image, 7, height - 24, 9, 1, slot, slotDark, light);
        ImageIO.write(image, "png", target.toFile());
    }

    /**
     * Slots are 18-pixel squares packed edge to edge from the start corner. Nine columns starting
     * at x 7 end at x 168, inside the 176-pixel width.
     */
    private void drawSlotGrid(BufferedImage image, int startX, int startY, int columns, int rows, Color slot, Color slotDark, Color light) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x = startX + column * 18;
                int y = startY + row * 18;
                for (int dx = 0; dx < 18; dx++) {
                    for (int dy = 0; dy < 18; dy++) {
                        // The top-left test comes first, so the two corners shared with the
                        // bottom-right edge, (17, 0) and (0, 17), are drawn dark.
                        boolean topLeft = dx == 0 || dy == 0;
                        boolean bottomRight = dx == 17 || dy == 17;
                        image.setRGB(x + dx, y + dy, (topLeft ? slotDark : bottomRight ? light : slot).getRGB());
                    }
                }
            }
        }
    }

    /**
     * Returns the first existing file, with .bbmodel checked before .json, or null when neither
     * exists.
     */
    private Path findBlockbenchModel(String type, String id) {
        for (String extension : List.of(".bbmodel", ".json")) {
            Path candidate = dataDirectory.resolve("blockbench/models/" + type + "/" + id + extension);
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * With no custom blocks, the vanilla note block blockstate is left untouched. Otherwise every
     * vanilla combination is written: 23 instruments x 25 notes x 2 powered states, which is 1150
     * variants. Unmapped combinations point at the vanilla note_block model.
     */
    private void writeNoteBlockStates(Map<String, String> customModels) throws IOException {
        if (customModels.isEmpty()) {
            return;
        }

        Map<String, Object> variants = new LinkedHashMap<>();
        for (String instrument : vanillaNoteBlockInstruments()) {
            for (int note = 0; note <= 24; note++) {
                for (boolean powered : List.of(false, true)) {
                    // This key must match the format produced by noteBlockKey character for
                    // character, or the custom model lookup misses.
                    String key = "instrument=" + instrument + ",note=" + note + ",powered=" + powered;
                    String model = customModels.getOrDefault(key, "minecraft:block/note_block");
                    variants.put(key, Map.of("model", model));
                }
            }
        }

        writeJson(workDirectory.resolve("assets/minecraft/blockstates/note_block.json"), Map.of("variants", variants));
    }

    private String noteBlockKey(Instrument instrument, int note, boolean powered) {
        // The note is clamped to 0..24, the range enumerated by writeNoteBlockStates; for example,
        // 30 becomes 24 and -3 becomes 0.
        return "instrument=" + vanillaInstrumentName(instrument) + ",note=" + Math.max(0, Math.min(24, note)) + ",powered=" + powered;
    }

    private String vanillaInstrumentName(Instrument instrument) {
        // Translates Bukkit constant names to blockstate values where they differ, such as PIANO
        // to harp and STICKS to hat. Every value returned here also appears in
        // vanillaNoteBlockInstruments.
        return switch (instrument) {
            case PIANO -> "harp";
            case BASS_DRUM -> "basedrum";
            case SNARE_DRUM -> "snare";
            case STICKS -> "hat";
            case BASS_GUITAR -> "bass";
            case FLUTE -> "flute";
            case BELL -> "bell";
            case GUITAR -> "guitar";
            case CHIME -> "chime";
            case XYLOPHONE -> "xylophone";
            case IRON_XYLOPHONE -> "iron_xylophone";
            case COW_BELL -> "cow_bell";
            case DIDGERIDOO -> "didgeridoo";
            case BIT -> "bit";
            case BANJO -> "banjo";
            case PLING -> "pling";
            case ZOMBIE -> "zombie";
            case SKELETON -> "skeleton";
            case CREEPER -> "creeper";
            case DRAGON -> "dragon";
            case WITHER_SKELETON -> "wither_skeleton";
            case PIGLIN -> "piglin";
            case CUSTOM_HEAD -> "custom_head";
        };
    }

    private List<String> vanillaNoteBlockInstruments() {
        // The list holds the 23 instrument values, in the order their variants are written.
        return List.of(
                "harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar", "chime",
                "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling",
                "zombie", "skeleton", "creeper", "dragon", "wither_skeleton", "piglin", "custom_head"
        );
    }

    private void writeFallbackTexture(Path target, int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // The hue cycles every 24 seeds. For example, seed 5 gives hue 5/24, about 0.21, and seed
        // 29 gives the same colour.
        Color base = Color.getHSBColor((seed % 24) / 24.0F, 0.85F, 0.95F);
        Color accent = base.darker().darker();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                boolean border = x == 0 || y == 0 || x == 15 || y == 15;
                // A 3x3 white highlight covers x 4 to 6 and y 3 to 5, inside a one-pixel border
                // darkened twice from the base colour.
                boolean shine = x >= 4 && x <= 6 && y >= 3 && y <= 5;
                image.setRGB(x, y, (border ? accent : shine ? Color.WHITE : base).getRGB());
            }
        }
        ImageIO.write(image, "png", target.toFile());
    }

    /**
     * Builds a vanilla model from a Blockbench project. Only the elements and display sections are
     * kept, and both texture slots point at textureReference, so a project with several textures
     * renders all of its faces with the single extracted one.
     */
    private void writeBlockbenchModel(Path sourceModel, Path targetModel, Path targetTexture, String textureReference) throws IOException {
        // Invalid JSON, or a root that is not an object, throws here and aborts the build.
        JsonObject source = JsonParser.parseString(Files.readString(sourceModel)).getAsJsonObject();
        extractBlockbenchTexture(source, targetTexture);

        JsonObject model = new JsonObject();
        model.addProperty("credit", "Generated from " + sourceModel.getFileName());
        JsonObject textures = new JsonObject();
        textures.addProperty("0", textureReference);
        textures.addProperty("particle", textureReference);
        model.add("textures", textures);
        if (source.has("elements")) {
            // The elements are deep-copied, so rewriting face textures leaves the parsed source
            // object untouched.
            model.add("elements", normalizeFaceTextures(source.get("elements").deepCopy()));
        }
        copyIfPresent(source, model, "display");
        writeJson(targetModel, GSON.fromJson(model, Object.class));
    }

    private JsonElement normalizeFaceTextures(JsonElement elements) {
        // A non-array value passes through unchanged; element entries that are not objects or lack
        // a faces object are skipped.
        if (!elements.isJsonArray()) {
            return elements;
        }
        for (JsonElement element : elements.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has("faces") || !object.get("faces").isJsonObject()) {
                continue;
            }
            JsonObject faces = object.getAsJsonObject("faces");
            for (String direction : faces.keySet()) {
                JsonElement faceElement = faces.get(direction);
                if (faceElement.isJsonObject()) {
                    // Every face points at texture slot 0, which writeBlockbenchModel fills with
                    // the single extracted texture.
                    faceElement.getAsJsonObject().addProperty("texture", "#0");
                }
            }
        }
        return elements;
    }

    private void extractBlockbenchTexture(JsonObject source, Path targetTexture) throws IOException {
        if (!source.has("textures") || !source.get("textures").isJsonArray()) {
            return;
        }

        JsonArray textures = source.getAsJsonArray("textures");
        // Only the first entry whose source is an embedded data URI, such as
        // "data:image/png;base64,<payload>", is written; entries without a source or with another
        // kind of source are skipped.
        for (JsonElement element : textures) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject texture = element.getAsJsonObject();
            if (!texture.has("source")) {
                continue;
            }

            String rawSource = texture.get("source").getAsString();
            int comma = rawSource.indexOf(',');
            if (!rawSource.startsWith("data:image/") || comma < 0) {
                continue;
            }

            // Everything after the first comma is decoded as Base64 and written raw, so the file
            // holds whatever image format the URI carried, whatever the target's extension.
            // Malformed Base64 throws IllegalArgumentException.
            byte[] bytes = Base64.getDecoder().decode(rawSource.substring(comma + 1));
            Files.createDirectories(targetTexture.getParent());
            Files.write(targetTexture, bytes);
            return;
        }
    }

    private void copyIfPresent(JsonObject source, JsonObject target, String key) {
        if (source.has(key)) {
            // The element is added by reference, not copied.
            target.add(key, source.get(key));
        }
    }

    private void writeJson(Path target, Object value) throws IOException {
        Files.createDirectories(target.getParent());
        // Files.writeString writes UTF-8 and replaces any existing file at the target.
        Files.writeString(target, GSON.toJson(value));
    }

    private void cleanWorkDirectory() throws IOException {
        if (Files.exists(workDirectory)) {
            try (Stream<Path> paths = Files.walk(workDirectory)) {
                // Reverse path order puts each child before its parent directory, so directories
                // are empty when deleted. The work directory itself is kept.
                paths.sorted(Comparator.reverseOrder())
                        .filter(path -> !path.equals(workDirectory))
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException exception) {
                                // The lambda cannot throw a checked exception, so a failed delete
                                // escapes build as an unchecked IllegalStateException.
                                throw new IllegalStateException(exception);
                            }
                        });
            }
        }
        Files.createDirectories(workDirectory);
        Files.createDirectories(dataDirectory);
        // Creates the source folder layout under the data directory, so the folders exist even on
        // a first run.
        Files.createDirectories(dataDirectory.resolve("textures/item"));
        Files.createDirectories(dataDirectory.resolve("textures/items"));
        Files.createDirectories(dataDirectory.resolve("textures/block"));
        Files.createDirectories(dataDirectory.resolve("textures/gui"));
        Files.createDirectories(dataDirectory.resolve("blockbench/models/items"));
        Files.createDirectories(dataDirectory.resolve("blockbench/models/blocks"));
        Files.createDirectories(dataDirectory.resolve("blockbench/items"));
        Files.createDirectories(dataDirectory.resolve("blockbench/blocks"));
        Files.createDirectories(dataDirectory.resolve("blockbench/textures/item"));
        Files.createDirectories(dataDirectory.resolve("blockbench/textures/block"));
    }

    private void copyBlockbenchAssets() throws IOException {
        Path blockbenchDirectory = dataDirectory.resolve("blockbench");
        if (!Files.exists(blockbenchDirectory)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(blockbenchDirectory)) {
            // The path list is collected first, so the walk stream is fully read before any copy
            // starts.
            for (Path source : paths.filter(Files::isRegularFile).toList()) {
                Path relative = blockbenchDirectory.relativize(source);
                Path target = blockbenchTarget(relative);
                if (target == null) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private Path blockbenchTarget(Path relative) {
        // Backslashes are turned into '/' so prefix matching works on Windows paths. Matching
        // ignores case, but the target keeps the original spelling.
        String normalized = relative.toString().replace('\\', '/');
        String lower = normalized.toLowerCase(Locale.ROOT);
        String fileName = relative.getFileName().toString();
        String lowerFileName = fileName.toLowerCase(Locale.ROOT);
        if (lower.startsWith("textures/") && lowerFileName.endsWith(".png")) {
            // Any PNG under textures/ keeps its subpath; for example, textures/block/ore.png goes
            // to assets/<namespace>/textures/block/ore.png.
            return workDirectory.resolve("assets/" + namespace + "/" + normalized);
        }
        if ((lower.startsWith("models/item/") || lower.startsWith("models/block/"))
                && lowerFileName.endsWith(".json")) {
            return workDirectory.resolve("assets/" + namespace + "/" + normalized);
        }

        if (lower.startsWith("items/") && lowerFileName.endsWith(".json")) {
            // A shorthand folder maps onto the model folder; for example, items/sword.json goes to
            // assets/<namespace>/models/item/sword.json.
            return workDirectory.resolve("assets/" + namespace + "/models/item/" + normalized.substring("items/".length()));
        }
        if (lower.startsWith("blocks/") && lowerFileName.endsWith(".json")) {
            return workDirectory.resolve("assets/" + namespace + "/models/block/" + normalized.substring("blocks/".length()));
        }
        if (lower.startsWith("items/") && lowerFileName.endsWith(".png")) {
            return workDirectory.resolve("assets/" + namespace + "/textures/item/" + normalized.substring("items/".length()));
        }
        if (lower.startsWith("blocks/") && lowerFileName.endsWith(".png")) {
            return workDirectory.resolve("assets/" + namespace + "/textures/block/" + normalized.substring("blocks/".length()));
        }

        // Catch-all for files outside the recognised prefixes. Subfolders are dropped and only the
        // file name is kept, so misc/a/foo.png goes to textures/item/foo.png, and same-named files
        // overwrite each other.
        if (lowerFileName.endsWith(".png")) {
            return workDirectory.resolve("assets/" + namespace + "/textures/item/" + fileName);
        }
        if (lowerFileName.endsWith(".json")) {
            return workDirectory.resolve("assets/" + namespace + "/models/item/" + fileName);
        }
        // Any file that is neither a PNG nor a JSON file, .bbmodel files included, is not copied;
        // .bbmodel sources are read from the data directory later.
        return null;
    }

    private void zipDirectory() throws IOException {
        Files.createDirectories(outputZip.getParent());
        // Resources close in reverse order, so the zip stream writes its central directory before
        // the file stream closes.
        try (OutputStream fileOut = Files.newOutputStream(outputZip);
             ZipOutputStream zipOut = new ZipOutputStream(fileOut);
             Stream<Path> paths = Files.walk(workDirectory)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to the work directory and always use '/', so
                // pack.mcmeta sits at the zip root. Only regular files are added, with no
                // directory entries.
                String entryName = workDirectory.relativize(path).toString().replace('\\', '/');
                zipOut.putNextEntry(new ZipEntry(entryName));
                Files.copy(path, zipOut);
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Reads the whole zip into memory and returns the raw 20-byte SHA-1 digest, not a hex string.
     */
    private byte[] sha1(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(Files.readAllBytes(file));
        return digest.digest();
    }

    /**
     * Pairs a custom model data value with the model reference that both the legacy overrides and
     * the modern range entries emit verbatim.
     */
    private record ModelOverride(int customModelData, String modelPath) {}
}
