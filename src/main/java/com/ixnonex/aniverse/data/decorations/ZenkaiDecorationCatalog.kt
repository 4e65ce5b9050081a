/*
 * Holds the app's decoration catalog as fixed lists that are built once, when the object is first
 * accessed, and looks up items by id. Overlay entries pass DecorationItem arguments by position,
 * and the last argument is a PNG file name. Text-effect entries use named arguments and carry a
 * TextEffectTheme with gradient colors, a glow color and radius, and an animation duration in
 * milliseconds. NAMEPLATES is a getter that returns the same TEXT_EFFECTS list, so both names
 * always show the same contents. ALL_ITEMS joins overlays and text effects and is the only list
 * findById searches. CIRCULAR_FRAMES is empty and is not part of it.
 */
package com.ixnonex.aniverse.data.decorations

import androidx.compose.ui.graphics.Color

/**
 * ANIVERSE Decoration Catalog.
 *
 * Sections:
 *   • Circular Frames  – currently empty
 *   • Avatar Overlays  – transparent PNG pieces drawn over the avatar
 *   • Nameplates       – Compose text effect themes (same list as TEXT_EFFECTS)
 */
object ZenkaiDecorationCatalog {

    // ── 1. Avatar Frames (circular borders) ─────────────────────────────────

    val CIRCULAR_FRAMES: List<DecorationItem> = emptyList()

    // ── 2. Avatar Overlays (transparent PNG) ────────────────────────────────
    
    val AVATAR_OVERLAYS: List<DecorationItem> = listOf(
        // --- Cosmic Category ---
        DecorationItem("ao_astronaut_helmet", "Astronaut Helmet", "Space explorer helmet visor", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cosmic", true, "10_Astronaut-Helmet.png"),
        DecorationItem("ao_black_hole", "Black Hole", "Gravitational accretion singularity", DecorationType.AVATAR_OVERLAY, DecorationRarity.ZENKAI_MAX, "Cosmic", true, "10_Black-Hole.png"),
        DecorationItem("ao_constellations", "Constellations", "Glowing celestial star chart", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cosmic", true, "10_Constellations.png"),
        DecorationItem("ao_solar_orbit", "Solar Orbit", "Orbital solar ring with planetary bodies", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "Cosmic", true, "10_Solar-Orbit.png"),
        DecorationItem("ao_stardust", "Stardust", "Glittering nebula cosmic stardust", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cosmic", true, "10_Stardust.png"),
        DecorationItem("ao_ufo", "UFO Beam", "Alien beam emitter", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cosmic", true, "10_UFO.png"),

        // --- Cyber Category ---
        DecorationItem("ao_gyoko_green", "Gyoko Green", "Electric lime cyberpunk visor", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cyber", true, "11_Gyoko-Green.png"),
        DecorationItem("ao_gyoko_pink", "Gyoko Pink", "Hot magenta neon frame", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cyber", true, "11_Gyoko-Pink.png"),

        // --- Emotes Category ---
        DecorationItem("ao_angry", "Angry Mark", "Burning anger cross mark effect", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Emotes", true, "1_Angry.png"),
        DecorationItem("ao_cat_ears", "Cat Ears", "Cute animated neko ears", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Emotes", true, "1_cat-ears.png"),
        DecorationItem("ao_dismay", "Dismay", "Shocked blue lines of dismay", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Emotes", true, "1_dismay.png"),
        DecorationItem("ao_heartbloom", "Heartbloom", "Radiant pink blooming love aura", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Emotes", true, "1_heartbloom.png"),
        DecorationItem("ao_in_love", "In Love", "Floating love hearts and sparkles", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Emotes", true, "1_In-Love.png"),
        DecorationItem("ao_in_tears", "In Tears", "Streaming waterfalls of anime tears", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Emotes", true, "1_in-tears.png"),
        DecorationItem("ao_ki_energy", "Ki Energy", "Super Saiyan golden ki flame aura", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "Emotes", true, "1_ki-energy.png"),
        DecorationItem("ao_radiating_energy", "Radiating Energy", "Intense pulsing shockwave rings", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Emotes", true, "1_Radiating-Energy.png"),
        DecorationItem("ao_rage", "Full Rage", "Blazing demonic rage flames", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Emotes", true, "1_rage.png"),
        DecorationItem("ao_shocked", "Shocked Eyes", "Electric yellow shock sparks", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Emotes", true, "1_Shocked.png"),
        DecorationItem("ao_soul_leaving", "Soul Leaving Body", "Ghostly soul floating away", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Emotes", true, "1_Soul-Leaving-Body.png"),
        DecorationItem("ao_starry_eyed", "Starry Eyed", "Glittering golden anime eye stars", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Emotes", true, "1_Starry-Eyed.png"),
        DecorationItem("ao_sweat_drops", "Sweat Drops", "Nervous blue anime sweat beads", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Emotes", true, "1_Sweat-Drops.png"),

        // --- More Cyber Category ---
        DecorationItem("ao_cybernetic", "Cybernetic Core", "High-tech robotic chassis plating", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cyber", true, "2_Cybernetic.png"),
        DecorationItem("ao_digital_sunrise", "Digital Sunrise", "Synthwave 80s neon grid skyline", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "Cyber", true, "2_Digital Sunrise.png"),
        DecorationItem("ao_glitch", "Cyber Glitch", "RGB chromatic aberration matrix", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cyber", true, "2_Glitch.png"),
        DecorationItem("ao_implant", "Neural Implant", "Futuristic brain interface diodes", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cyber", true, "2_Implant.png"),
        DecorationItem("ao_disxcore", "DISXCORE Headset", "Cyber sound producer headphones", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cyber", true, "3_DISXCORE Headset.png"),
        DecorationItem("ao_futuristic_ui", "Futuristic HUD", "Tactical holographic target ring", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cyber", true, "3_Futuristic UI.png"),
        DecorationItem("ao_smoke", "Cyber Smoke", "Violet holographic vapor stream", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cyber", true, "3_Smoke.png"),

        // --- RPG / Fantasy Category ---
        DecorationItem("ao_defensive_shield", "Aegis Shield", "Luminous blue knight barrier", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "RPG", true, "4_Defensive Shield.png"),
        DecorationItem("ao_fairy_sprites", "Fairy Sprites", "Dancing enchanted forest wisps", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "RPG", true, "4_Fairy Sprites.png"),
        DecorationItem("ao_flaming_sword", "Flaming Sword", "Blazing runic knight broadsword", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "RPG", true, "4_Flaming Sword.png"),
        DecorationItem("ao_glowing_runes", "Glowing Runes", "Ancient mystic arcane runes", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "RPG", true, "4_GLowing Runes.png"),
        DecorationItem("ao_magical_potion", "Magical Potion", "Bubbling mana elixir flask", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "RPG", true, "4_Magical Potion.png"),
        DecorationItem("ao_skull_medallion", "Skull Medallion", "Cursed necromancer skull sigil", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "RPG", true, "4_Skull Medallion.png"),
        DecorationItem("ao_treasure_key", "Treasure & Key", "Royal chest with skeleton key", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "RPG", true, "4_Treasure and Key.png"),
        DecorationItem("ao_wizards_staff", "Wizard's Staff", "Archmage crystal casting staff", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "RPG", true, "4_Wizard's Staff.png"),

        // --- Eastern Category ---
        DecorationItem("ao_dragons_smile", "Dragon's Smile", "Imperial azure serpentine dragon", DecorationType.AVATAR_OVERLAY, DecorationRarity.ZENKAI_MAX, "Eastern", true, "5_Dragon's Smile.png"),
        DecorationItem("ao_fan_flourish", "Fan Flourish", "Traditional gold embroidered silk fan", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Eastern", true, "5_Fan Fluorish.png"),
        DecorationItem("ao_firecrackers", "Firecrackers", "Festive exploding festival sparks", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Eastern", true, "5_Firecrackers.png"),
        DecorationItem("ao_koi_pond", "Koi Pond", "Golden twin koi swimming in harmony", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Eastern", true, "5_Koi Pond.png"),
        DecorationItem("ao_lucky_envelopes", "Lucky Envelopes", "Red gold celebration envelopes", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Eastern", true, "5_Lucky Envelopes.png"),
        DecorationItem("ao_lunar_lanterns", "Lunar Lanterns", "Glowing red floating paper lanterns", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Eastern", true, "5_Lunar Lanterns.png"),

        // --- Elements Category ---
        DecorationItem("ao_air", "Air Element", "Whirling emerald breeze current", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Elements", true, "6_Air.png"),
        DecorationItem("ao_balance", "Yin Yang Balance", "Harmonious light and dark equilibrium", DecorationType.AVATAR_OVERLAY, DecorationRarity.ZENKAI_MAX, "Elements", true, "6_Balance.png"),
        DecorationItem("ao_earth", "Earth Element", "Shattered runic stone fragments", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Elements", true, "6_Earth.png"),
        DecorationItem("ao_fire", "Fire Element", "Roaring crimson blaze flames", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Elements", true, "6_Fire.png"),
        DecorationItem("ao_lightning", "Lightning Element", "Crackling high-voltage plasma bolts", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "Elements", true, "6_Lightning.png"),
        DecorationItem("ao_water", "Water Element", "Swirling deep ocean whirlpool", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Elements", true, "6_Water.png"),

        // --- Cozy Category ---
        DecorationItem("ao_chromawave", "Chromawave", "Rainbow gradient audio frequency wave", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Cozy", true, "7_Chromawave.png"),
        DecorationItem("ao_cozy_cat", "Cozy Cat", "Sleeping kitten with snuggle hearts", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cozy", true, "7_Cozy-Cat.png"),
        DecorationItem("ao_cozy_headphones", "Cozy Headphones", "Pastel headphones with soundwaves", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Cozy", true, "7_Cozy-Headphones.png"),
        DecorationItem("ao_doodling", "Doodling Stars", "Whimsical sketched notebook doodles", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Cozy", true, "7_Doodling.png"),
        DecorationItem("ao_oasis", "Desert Oasis", "Lush tropical palm tree mirage", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cozy", true, "7_Oasis.png"),
        DecorationItem("ao_rainy_mood", "Rainy Mood", "Soothing rainfall with rainy clouds", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Cozy", true, "7_Rainy-Mood.png"),

        // --- Tactical Category ---
        DecorationItem("ao_clove", "A Hint of Clove", "Smoky ethereal butterfly mist", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Tactical", true, "8_a-hint-of-clove.png"),
        DecorationItem("ao_blade_storm", "Blade Storm", "Orbiting throwing daggers vortex", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "Tactical", true, "8_blade-storm.png"),
        DecorationItem("ao_frag_out", "Frag Out", "Tactical grenade explosion flash", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Tactical", true, "8_frag-out.png"),
        DecorationItem("ao_omens_cowl", "Omen's Cowl", "Dark shadow shroud wraith hood", DecorationType.AVATAR_OVERLAY, DecorationRarity.LEGENDARY, "Tactical", true, "8_omens-cowl.png"),
        DecorationItem("ao_reynas_leer", "Reyna's Leer", "All-seeing purple void eye", DecorationType.AVATAR_OVERLAY, DecorationRarity.ZENKAI_MAX, "Tactical", true, "8_reynas-leer.png"),

        // --- Floral Category ---
        DecorationItem("ao_butterflies", "Butterflies", "Fluttering golden monarch butterflies", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Floral", true, "9_butterflies.png"),
        DecorationItem("ao_dandelion_duo", "Dandelion Duo", "Blowing dandelion seeds in the wind", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Floral", true, "9_dandelion-duo.png"),
        DecorationItem("ao_honeyblossom", "Honeyblossom", "Sweet blooming meadow honey flowers", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Floral", true, "9_honeyblossom.png"),
        DecorationItem("ao_hug_rainbow", "Hug the Rainbow", "Radiant pastel sky rainbow arch", DecorationType.AVATAR_OVERLAY, DecorationRarity.RARE, "Floral", true, "9_hug-the-rainbow.png"),
        DecorationItem("ao_strawberry_vine", "Strawberry Vine", "Sweet strawberry garden vines", DecorationType.AVATAR_OVERLAY, DecorationRarity.COMMON, "Floral", true, "9_strawberry-vine.png"),
        DecorationItem("ao_the_petal_pack", "Petal Pack", "Whirling sakura blossom petal storm", DecorationType.AVATAR_OVERLAY, DecorationRarity.EPIC, "Floral", true, "9_the-petal-pack.png")
    )

    // ── 3. Animated Nameplates (Compose effect pack) ────────────────────────

    val TEXT_EFFECTS: List<DecorationItem> = listOf(
        // 1. RGB Glitch
        DecorationItem(
            id = "te_rgb_glitch",
            name = "RGB Glitch (Smooth Flow)",
            description = "Chromatic aberration with dynamic red & cyan micro-jitter with smooth digital wave flow",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.ZENKAI_MAX,
            category = "Cyber",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.RGB_GLITCH,
                primaryColors = listOf(Color(0xFFFF0055), Color(0xFF00F0FF), Color.White),
                glowColor = Color(0xFFFF0055),
                glowRadius = 16f,
                animationDurationMs = 1200,
                sampleSubtitle = "Chromatic Signal Distortion"
            )
        ),

        // 2. Diamond Shimmer
        DecorationItem(
            id = "te_shimmer",
            name = "Diamond Shimmer",
            description = "High-contrast diamond luster sweeping continuously across letters with sparkling sheen",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.EPIC,
            category = "Celestial",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.SHIMMER,
                primaryColors = listOf(Color(0xFFE2E8F0), Color.White, Color(0xFF38BDF8), Color(0xFFE2E8F0)),
                glowColor = Color(0xFF38BDF8),
                glowRadius = 14f,
                animationDurationMs = 2400,
                sampleSubtitle = "Polished Diamond Gleam"
            )
        ),

        // 3. Kinetic Bounce
        DecorationItem(
            id = "te_bounce",
            name = "Kinetic Bounce",
            description = "Playful rhythmic spring-wave vertical bounce with responsive floating amplitude",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.RARE,
            category = "Kinetic",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.BOUNCE,
                primaryColors = listOf(Color(0xFFF43F5E), Color(0xFFFB7185)),
                glowColor = Color(0xFFF43F5E),
                glowRadius = 12f,
                animationDurationMs = 700,
                sampleSubtitle = "Spring Amplitude Wave"
            )
        ),

        // 4. Astral Pulse
        DecorationItem(
            id = "te_pulse",
            name = "Astral Pulse",
            description = "Deep rhythmic breathing scale expansion with soft glowing ethereal purple aura",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.RARE,
            category = "Astral",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.PULSE,
                primaryColors = listOf(Color(0xFFA855F7), Color(0xFFC084FC)),
                glowColor = Color(0xFFA855F7),
                glowRadius = 15f,
                animationDurationMs = 2200,
                sampleSubtitle = "Harmonic Breathing Scale"
            )
        ),

        // 5. Zenkai Heartbeat
        DecorationItem(
            id = "te_heartbeat",
            name = "Zenkai Heartbeat",
            description = "Cardiovascular double-thump scale spike surging with crimson bloodline energy",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.LEGENDARY,
            category = "Imperial",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.HEARTBEAT,
                primaryColors = listOf(Color(0xFFE11D48), Color(0xFFFF4D6D)),
                glowColor = Color(0xFFE11D48),
                glowRadius = 18f,
                animationDurationMs = 1500,
                sampleSubtitle = "Bloodline Pulse Spike"
            )
        ),

        // 6. Frostbite
        DecorationItem(
            id = "te_frostbite",
            name = "Glacial Frostbite",
            description = "Sub-zero crystalline arctic frost with shimmering diamond dust and icy blue aura",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.EPIC,
            category = "Elemental",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.FROSTBITE,
                primaryColors = listOf(Color(0xFFBAE6FD), Color.White, Color(0xFF38BDF8)),
                glowColor = Color(0xFF0284C7),
                glowRadius = 15f,
                animationDurationMs = 2600,
                sampleSubtitle = "Absolute Zero Crystal"
            )
        ),

        // 7. Molten Magma
        DecorationItem(
            id = "te_molten",
            name = "Molten Magma",
            description = "Searing volcanic lava sweep with molten heatwave embers and incandescent yellow core",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.LEGENDARY,
            category = "Elemental",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.MOLTEN,
                primaryColors = listOf(Color(0xFFFF4500), Color(0xFFFFB703), Color(0xFFDC2626), Color(0xFFFFEE00)),
                glowColor = Color(0xFFFF4500),
                glowRadius = 18f,
                animationDurationMs = 2000,
                sampleSubtitle = "Erupting Volcanic Heat"
            )
        ),

        // 8. Neon Prism
        DecorationItem(
            id = "te_neon_prism",
            name = "Neon Prism",
            description = "Full-spectrum rainbow prism cycling continuously through blinding hyper-neon hues",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.ZENKAI_MAX,
            category = "Cyber",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.NEON_PRISM,
                primaryColors = listOf(Color(0xFFFF007F), Color(0xFF00F0FF), Color(0xFFFFE600), Color(0xFF7000FF)),
                glowColor = Color(0xFF00F0FF),
                glowRadius = 20f,
                animationDurationMs = 2500,
                sampleSubtitle = "Hyper-Spectrum Bloom"
            )
        ),

        // 9. Cyber Flicker
        DecorationItem(
            id = "te_flicker",
            name = "Cyber Strobe",
            description = "Faulty retro-futuristic cyberpunk neon sign with organic voltage stutters and flickers",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.RARE,
            category = "Cyber",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.FLICKER,
                primaryColors = listOf(Color(0xFF38BDF8), Color(0xFF818CF8)),
                glowColor = Color(0xFF38BDF8),
                glowRadius = 14f,
                animationDurationMs = 1400,
                sampleSubtitle = "Voltage Arc Instability"
            )
        ),

        // 10. Cyber Flow
        DecorationItem(
            id = "te_cyber_flow",
            name = "Liquid Cyber Flow",
            description = "Silky fluid stream gliding through neon violet, hot magenta, and electric turquoise",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.EPIC,
            category = "Cyber",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.FLOW,
                primaryColors = listOf(Color(0xFF8B5CF6), Color(0xFFEC4899), Color(0xFF06B6D4), Color(0xFF8B5CF6)),
                glowColor = Color(0xFF8B5CF6),
                glowRadius = 16f,
                animationDurationMs = 3000,
                sampleSubtitle = "Liquid Gradient Current"
            )
        ),

        // 11. Gothic Phantom
        DecorationItem(
            id = "te_phantom",
            name = "Ethereal Phantom",
            description = "Ghostly spirit mist with smoky shadow drift and translucent lavender vapor glow",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.EPIC,
            category = "Gothic",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.PHANTOM,
                primaryColors = listOf(Color(0xFFDDD6FE), Color(0xFFA78BFA), Color(0xFF7C3AED)),
                glowColor = Color(0xFFA78BFA),
                glowRadius = 16f,
                animationDurationMs = 2800,
                sampleSubtitle = "Specter Mist Drift"
            )
        ),

        // 12. Plasma Electric
        DecorationItem(
            id = "te_electric",
            name = "Plasma Electric",
            description = "High-voltage erratic micro-jitter with electric blue plasma arcs and sudden lightning discharges",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.LEGENDARY,
            category = "Cyber",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.ELECTRIC,
                primaryColors = listOf(Color(0xFF0284C7), Color(0xFF38BDF8), Color(0xFF67E8F9)),
                glowColor = Color(0xFF38BDF8),
                glowRadius = 18f,
                animationDurationMs = 1400,
                sampleSubtitle = "Arc Discharge Surge"
            )
        ),

        // 13. Electric Raijin Lightning
        DecorationItem(
            id = "te_thunderstorm",
            name = "Electric Raijin",
            description = "High-voltage lightning arcs crackling across letters with sudden flash discharges",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.LEGENDARY,
            category = "Elemental",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.THUNDERSTORM,
                primaryColors = listOf(Color(0xFFFDE047), Color(0xFF60A5FA), Color.White),
                glowColor = Color(0xFFFBBF24),
                glowRadius = 18f,
                animationDurationMs = 1600,
                sampleSubtitle = "Arc Lightning Discharge"
            )
        ),

        // 14. Cosmic Starfall
        DecorationItem(
            id = "te_starfall",
            name = "Cosmic Starfall",
            description = "Deep stellar galaxy nebula with glistening stars drifting across text geometry",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.LEGENDARY,
            category = "Astral",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.STARFALL,
                primaryColors = listOf(Color(0xFF818CF8), Color(0xFFC084FC), Color(0xFFF472B6)),
                glowColor = Color(0xFF818CF8),
                glowRadius = 16f,
                animationDurationMs = 3200,
                sampleSubtitle = "Astral Constellation Sweep"
            )
        ),

        // 15. Divine Aurora
        DecorationItem(
            id = "te_aurora",
            name = "Northern Aurora",
            description = "Undulating polar aurora borealis ribbons of emerald green, celestial cyan, and violet",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.ZENKAI_MAX,
            category = "Astral",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.AURORA,
                primaryColors = listOf(Color(0xFF34D399), Color(0xFF22D3EE), Color(0xFFA855F7), Color(0xFF34D399)),
                glowColor = Color(0xFF34D399),
                glowRadius = 18f,
                animationDurationMs = 3500,
                sampleSubtitle = "Solar Wind Curtains"
            )
        ),

        // 16. Supernova Burst
        DecorationItem(
            id = "te_supernova",
            name = "Stellar Supernova",
            description = "Cataclysmic cosmic starburst core radiating blinding golden-white nuclear brilliance",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.ZENKAI_MAX,
            category = "Celestial",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.SUPERNOVA,
                primaryColors = listOf(Color.White, Color(0xFFFDE047), Color(0xFFF97316), Color(0xFFEF4444)),
                glowColor = Color(0xFFFBBF24),
                glowRadius = 22f,
                animationDurationMs = 2000,
                sampleSubtitle = "Cosmic Core Detonation"
            )
        ),

        // 17. Eclipse Corona
        DecorationItem(
            id = "te_eclipse",
            name = "Corona Eclipse",
            description = "Void obsidian core framed by a searing radiant solar corona amber rim fire",
            type = DecorationType.TEXT_EFFECT,
            rarity = DecorationRarity.LEGENDARY,
            category = "Celestial",
            isAnimated = true,
            textEffectTheme = TextEffectTheme(
                effectStyle = TextEffectStyle.ECLIPSE,
                primaryColors = listOf(Color(0xFF0F172A), Color(0xFFF59E0B), Color(0xFFD97706)),
                glowColor = Color(0xFFF59E0B),
                glowRadius = 16f,
                animationDurationMs = 2800,
                sampleSubtitle = "Solar Corona Halo"
            )
        )
    )

    // ── Combined Catalog ─────────────────────────────────────────────────────
    val NAMEPLATES: List<DecorationItem>
        get() = TEXT_EFFECTS            // alias of TEXT_EFFECTS

    /**
     * Kotlin initializes object properties in declaration order, so this line depends on staying
     * below AVATAR_OVERLAYS and TEXT_EFFECTS. The + builds a new list of 65 overlays followed by
     * 17 text effects, 82 items in all. findById scans that list in order with firstOrNull. For
     * example, "te_pulse" matches at index 68, after every overlay has been passed, and an id that
     * is not present returns null only after all 82 items are checked. Because overlays come
     * first, an id repeated in both lists would resolve to the overlay. The current ao_ and te_
     * prefixes keep the two sets apart.
     */
    val ALL_ITEMS: List<DecorationItem> = AVATAR_OVERLAYS + TEXT_EFFECTS

    // ── Lookup ───────────────────────────────────────────────────────────────
    fun findById(id: String): DecorationItem? = ALL_ITEMS.firstOrNull { it.id == id }
}
