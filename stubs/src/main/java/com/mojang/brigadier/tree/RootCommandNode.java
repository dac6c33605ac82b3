// Stand-in for brigadier's root of the command tree (com.mojang.brigadier.tree.RootCommandNode).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getUsageText() {
        return "";
    }

    @Override
    public Object parse(StringReader reader, S source) {
        return null;
    }
}
