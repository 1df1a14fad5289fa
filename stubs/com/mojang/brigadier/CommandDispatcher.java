// Stand-in for com.mojang.brigadier.CommandDispatcher: a small real dispatcher over space-separated input
// (literals tried before arguments, requirements checked, the deepest executable match run).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        List<String> errors = new ArrayList<>();
        Match<S> match = parse(root, reader, source, new LinkedHashMap<>(), errors);
        if (match == null) {
            String why = errors.isEmpty() ? "Unknown or incomplete command" : errors.get(0);
            throw new CommandSyntaxException(why + ": " + input);
        }
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** Reader sits at the start of the next token (or at the end). */
    private Match<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<String> errors) {
        if (!reader.canRead()) {
            // Only a node with a command ends a match; the redirects and forks that Brigadier
            // follows are not handled here.
            if (node != root && node.getCommand() != null) return new Match<>(node, args);
            errors.add("Unknown or incomplete command");
            return null;
        }
        // Literals go first, and when a literal's branch fails its argument siblings are still
        // tried; Brigadier considers only the matching literal once one matches the next word.
        List<CommandNode<S>> order = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) order.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) order.add(child);
        int start = reader.getCursor();
        for (CommandNode<S> child : order) {
            reader.setCursor(start);
            if (!child.canUse(source)) continue;
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            if (child instanceof LiteralCommandNode<S> literal) {
                if (!literal.getLiteral().equals(reader.readUnquotedString())) continue;
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    childArgs.put(argument.getName(), argument.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    errors.add(e.getMessage());
                    continue;
                }
            }
            if (reader.canRead()) {
                if (reader.peek() != ' ') {
                    errors.add("Expected whitespace to end one argument at position " + reader.getCursor());
                    continue;
                }
                reader.skip();
                if (!reader.canRead()) {
                    errors.add("Trailing whitespace");
                    continue;
                }
            }
            Match<S> match = parse(child, reader, source, childArgs, errors);
            if (match != null) return match;
        }
        errors.add(node == root ? "Unknown command" : "Incorrect argument for command at position " + start);
        return null;
    }
}
