// Stand-in for Mojang's Brigadier (small working command parser): only the members the code calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one space-separated word of the input (the real one reads from a StringReader). */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
