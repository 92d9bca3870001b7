/*
 * Fixed text for the privacy screen: a title, a settings button label, a toggle label and the
 * disclosure lines. Each Line carries its vertical offset and an RGB colour; the heading is white
 * and the rest are gray.
 */
package net.elvolin.telemetry;

import java.util.List;

public final class TelemetryPrivacyContent {
    public static final String TITLE = "CreativeMode Privacy";
    public static final String SETTINGS_BUTTON = "CreativeMode Privacy...";
    public static final String TOGGLE_LABEL = "Share CreativeMode usage data";
    public static final List<Line> LINES = List.of(
            new Line("Help improve CreativeMode's generated mods", 24, 0xFFFFFF),
            new Line("CreativeMode collects a random installation ID, playtime,", 44, 0xA0A0A0),
            new Line("session outcomes, Minecraft/mod versions, and installed mod IDs.", 58, 0xA0A0A0),
            new Line("No Minecraft account name or ID, server addresses, chat,", 82, 0xA0A0A0),
            new Line("or world content is collected.", 96, 0xA0A0A0),
            new Line("Turning this off deletes queued data stored on this client.", 116, 0xA0A0A0)
    );

    private TelemetryPrivacyContent() {
    }

    /**
     * One disclosure row: its text, its vertical offset and a 0xRRGGBB colour.
     */
    public record Line(String text, int yOffset, int color) {
    }
}
