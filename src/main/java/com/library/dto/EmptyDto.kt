/*
 * Declares a class with no constructor parameters, fields or methods.
 */
package com.library.dto

class EmptyDto() {
}
