package com.velnelio.commons.utils.text

/**
 * Put on a case class field (as PrettyPrinting.skipPrinting) to leave it out of the printed form.
 */
class SkipPrinting extends scala.annotation.StaticAnnotation
