package com.raltetec;

/**
 * Empty class with no members; it declares nothing that can be called.
 */
class RaltetecApplication_ComponentTreeDeps {
}
