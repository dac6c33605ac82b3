// Stand-in for brigadier's command tree and line executor (com.mojang.brigadier.CommandDispatcher).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds the registered command tree, parses a typed line against it (words separated by single
 * spaces; a word matching a literal child takes that literal, else each argument child is tried)
 * and runs the command of the node where the line ends.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    /** Adds the literal's tree under the root, merged with what is already there under the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /**
     * Parses input and runs the matching command for source, answering its result. An unknown
     * word, a missing or malformed argument, a value out of range or a failed requirement is a
     * CommandSyntaxException, as is any the command itself throws.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parsed.error() != null) {
            throw parsed.error();
        }
        return parsed.command().run(new CommandContext<>(source, input, parsed.arguments(), parsed.command()));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    private Parsed<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        CommandSyntaxException best = null;
        List<CommandNode<S>> candidates = relevantNodes(node, reader);
        if (candidates.isEmpty()) {
            best = unknown(node, reader, source);
        }
        for (CommandNode<S> child : candidates) {
            StringReader r = new StringReader(reader);
            if (!child.canUse(source)) {
                best = further(best, error("Not allowed to use '" + child.getName() + "'", r));
                continue;
            }
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                Object value = child.parse(r, source);
                if (r.canRead() && r.peek() != ' ') {
                    throw error("Unexpected text after the argument", r);
                }
                if (child instanceof ArgumentCommandNode) {
                    args.put(child.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                best = further(best, e);
                continue;
            }
            if (!r.canRead()) {
                if (child.getCommand() != null) {
                    return new Parsed<>(child.getCommand(), args, null);
                }
                best = further(best, error("Incomplete command '" + r.getString() + "', expected one of: "
                        + options(child, source), r));
                continue;
            }
            r.skip();
            Parsed<S> deeper = parseNodes(child, r, source, args);
            if (deeper.error() == null) {
                return deeper;
            }
            best = further(best, deeper.error());
        }
        return new Parsed<>(null, null, best);
    }

    /** The literal child named by the next word, else every argument child. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String word = nextWord(reader);
        if (node.getChild(word) instanceof LiteralCommandNode<S> literal) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }

    private static String nextWord(StringReader reader) {
        String s = reader.getString();
        int end = reader.getCursor();
        while (end < s.length() && s.charAt(end) != ' ') {
            end++;
        }
        return s.substring(reader.getCursor(), end);
    }

    private CommandSyntaxException unknown(CommandNode<S> node, StringReader reader, S source) {
        String word = nextWord(reader);
        String options = options(node, source);
        if (word.isEmpty()) {
            return error("Incomplete command, expected one of: " + options, reader);
        }
        if (node == root) {
            return error("Unknown command '" + word + "'", reader);
        }
        return error("Unknown argument '" + word + "', expected one of: " + options, reader);
    }

    private String options(CommandNode<S> node, S source) {
        String usable = node.getChildren().stream().filter(c -> c.canUse(source)).map(CommandNode::getUsageText)
                .collect(Collectors.joining(", "));
        return usable.isEmpty() ? "(nothing usable)" : usable;
    }

    private static CommandSyntaxException further(CommandSyntaxException best, CommandSyntaxException e) {
        return best == null || e.getCursor() > best.getCursor() ? e : best;
    }

    private static CommandSyntaxException error(String message, StringReader at) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(at);
    }
}
