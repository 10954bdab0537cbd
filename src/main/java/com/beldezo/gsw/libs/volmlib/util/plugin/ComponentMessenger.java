/*
 * Sends markup to a command sender as legacy section-sign text. Legacy codes are first rewritten
 * into MiniMessage tags, the result is parsed into a component, and the component is serialized
 * back with '§' codes.
 */
package com.beldezo.gsw.libs.volmlib.util.plugin;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;

public final class ComponentMessenger {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * With hexColors and the repeated-x format, a hex colour is written as §x followed by six
     * '§'-prefixed digits.
     */
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private ComponentMessenger() {}

    public static void sendMarkup(CommandSender sender, String markup) {
        String normalized = ComponentText.normalizeMarkup(markup);
        // Parsing the normalized text means ampersand codes and MiniMessage tags both reach the
        // sender as section codes.
        sender.sendMessage(SECTION.serialize(MINI_MESSAGE.deserialize(normalized)));
    }
}
