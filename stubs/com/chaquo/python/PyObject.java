/* Stand-in for Chaquopy's PyObject: a module of the Python stand-in, or the text of a call's result. */
package com.chaquo.python;

public class PyObject {

    private final Python python;
    private final String module;
    private final String value;

    PyObject(Python python, String module, String value) {
        this.python = python;
        this.module = module;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(python, null, python.call(module, name, args));
    }

    @Override
    public String toString() {
        return value;
    }
}
