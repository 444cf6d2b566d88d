/*
 * Lets a value supply its own text to the pretty printer.
 */
package com.velnelio.commons.utils.text

trait PrettyPrintable {
	def prettyPrint: String
}
