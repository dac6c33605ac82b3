// Stand-in for YACL's option controller builder (dev.isxander.yacl3.api.controller.ControllerBuilder); inert.
package dev.isxander.yacl3.api.controller;

/** How an option of type T is edited. */
public interface ControllerBuilder<T> {
}
