// Stand-in for the game's translated text contents (net.minecraft.network.chat.contents.TranslatableContents).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import org.jspecify.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public @Nullable String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The English text of the key (else the fallback, else the key) with {@code %s}, {@code %n$s} and
     * {@code %%} filled from the arguments; a format naming a missing argument shows unformatted.
     */
    @Override
    public String text() {
        // The text is resolved again on every call, where the game caches it per language.
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char d = format.charAt(i + 1);
                if (d == '%') {
                    out.append('%');
                    i += 2;
                    continue;
                }
                if (d == 's') {
                    if (next >= args.length) return format;
                    out.append(argText(args[next++]));
                    i += 2;
                    continue;
                }
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    if (index < 0 || index >= args.length) return format;
                    out.append(argText(args[index]));
                    i = j + 2;
                    continue;
                }
            }
            // Any other sequence after a percent sign, such as %d, is copied as it stands, where
            // the game rejects it as unsupported and shows the whole format raw.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * A component argument is flattened to plain text, so its style is lost; the game keeps
     * argument components with their styles.
     */
    private static String argText(@Nullable Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "")
                + ", args=" + Arrays.toString(args) + "}";
    }
}
