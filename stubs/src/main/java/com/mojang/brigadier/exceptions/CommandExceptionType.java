// Stand-in for brigadier's kind of command error (com.mojang.brigadier.exceptions.CommandExceptionType).
package com.mojang.brigadier.exceptions;

/** Marks the factories of command errors. */
public interface CommandExceptionType {
}
