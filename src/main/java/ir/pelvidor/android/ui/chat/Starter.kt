/*
 * Defines a fixed set of conversation starters, each pairing a label and a prompt, both string
 * resource ids, with a list of icon paths built from stroke and dot calls. The icon property
 * passes the constant's name and those paths to iconOf on first read and keeps the result.
 */
package ir.pelvidor.android.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector
import ir.pelvidor.android.R

/**
 * The conversation starters. Each is a label, the full question it sends, and the
 * paths its icon is drawn from.
 */
enum class Starter(
    val label: Int,
    val prompt: Int,
    val paths: List<IconPath>,
) {

    /**
     * Each stroke call takes one path-data string using SVG-style commands such as M, H, V, L, A,
     * C and Z, and each dot call takes two float arguments; a constant's paths are kept in the
     * order listed.
     */
    PHONES(
        R.string.chat_starter_phones_label,
        R.string.chat_starter_phones_prompt,
        listOf(
            stroke("M7.75 2.5 H12.25 A1.75 1.75 0 0 1 14 4.25 V15.75 A1.75 1.75 0 0 1 12.25 17.5 H7.75 A1.75 1.75 0 0 1 6 15.75 V4.25 A1.75 1.75 0 0 1 7.75 2.5 Z"),
            stroke("M9.25 14.75 H10.75"),
        ),
    ),
    CAR(
        R.string.chat_starter_car_label,
        R.string.chat_starter_car_prompt,
        listOf(
            stroke("M3.25 13.75 V10.35 L4.85 6.75 A1.5 1.5 0 0 1 6.22 5.85 H13.78 A1.5 1.5 0 0 1 15.15 6.75 L16.75 10.35 V13.75 A0.75 0.75 0 0 1 16 14.5 H4 A0.75 0.75 0 0 1 3.25 13.75 Z"),
            stroke("M3.5 10.25 H16.5 M5.5 14.5 V16 M14.5 14.5 V16"),
            dot(6.25f, 12.25f),
            dot(13.75f, 12.25f),
        ),
    ),
    /**
     * A single stroke string can hold several subpaths, each starting with its own M command, as
     * the LIST entry's first stroke does.
     */
    PROPERTY(
        R.string.chat_starter_property_label,
        R.string.chat_starter_property_prompt,
        listOf(
            stroke("M3.25 9.25 L10 3.5 L16.75 9.25"),
            stroke("M5 8 V16.5 H15 V8"),
            stroke("M8.5 16.5 V12.5 H11.5 V16.5"),
        ),
    ),
    SERVICES(
        R.string.chat_starter_services_label,
        R.string.chat_starter_services_prompt,
        listOf(
            stroke("M12.75 3.25 A3.75 3.75 0 0 0 9.25 8.35 L3.75 13.85 A1.75 1.75 0 0 0 6.23 16.33 L11.73 10.83 A3.75 3.75 0 0 0 16.83 7.33 L14.63 9.53 L12.53 9.13 L12.13 7.03 L14.33 4.83 A3.8 3.8 0 0 0 12.75 4.75 Z"),
        ),
    ),
    ADVICE(
        R.string.chat_starter_advice_label,
        R.string.chat_starter_advice_prompt,
        listOf(
            stroke("M10 2.75 A5 5 0 0 0 7 11.75 C7.6 12.2 8 12.85 8 13.6 V14 H12 V13.6 C12 12.85 12.4 12.2 13 11.75 A5 5 0 0 0 10 2.75 Z"),
            stroke("M8.25 16.75 H11.75"),
        ),
    ),
    WATCH(
        R.string.chat_starter_watch_label,
        R.string.chat_starter_watch_prompt,
        listOf(
            stroke("M5.5 13.25 V9 A4.5 4.5 0 0 1 14.5 9 V13.25 L15.75 14.75 H4.25 L5.5 13.25 Z"),
            stroke("M8.5 17 A1.5 1.5 0 0 0 11.5 17"),
        ),
    ),
    /**
     * The semicolon after the last entry is required so the enum body can declare the icon
     * property that follows.
     */
    LIST(
        R.string.chat_starter_list_label,
        R.string.chat_starter_list_prompt,
        listOf(
            stroke("M8 5.5 H16.5 M8 10 H16.5 M8 14.5 H16.5"),
            dot(4.25f, 5.5f),
            dot(4.25f, 10.0f),
            dot(4.25f, 14.5f),
        ),
    );

    /**
     * Kotlin's default lazy is synchronized, so each constant builds its ImageVector at most once,
     * even when read from several threads, and never builds it if icon is never read.
     */
    val icon: ImageVector by lazy { iconOf(name, paths) }
}
