package com.velnelio.commons.utils.text

import scala.collection.concurrent.TrieMap
import scala.reflect.runtime.{universe => ru}

object ProductPrinter {
	private val mirror = ru.runtimeMirror(getClass.getClassLoader)

	private val fieldsByClass = TrieMap.empty[Class[_], Option[Seq[(String, Boolean)]]]

	/**
	 * The primary constructor's parameter names, each with whether it carries @skipPrinting, or None
	 * when they don't line up with the product's elements. Reflected once a class.
	 */
	private def fields(product: Product): Option[Seq[(String, Boolean)]] =
		fieldsByClass.getOrElseUpdate(product.getClass, reflectFields(product))

	private def reflectFields(product: Product): Option[Seq[(String, Boolean)]] = {
		val constructor = mirror.classSymbol(product.getClass).primaryConstructor
		val params = if (constructor.isMethod) constructor.asMethod.paramLists.headOption.getOrElse(Nil) else Nil
		if (params.size != product.productArity) None
		else Some(params.map { param =>
			param.typeSignature // forces the symbol, so its annotations are loaded
			(param.name.decodedName.toString, param.annotations.exists(_.tree.tpe =:= ru.typeOf[SkipPrinting]))
		})
	}

	/**
	 * Prints Point(x = 1, y = <N/A>); a tuple, or a product whose fields can't be named, prints its
	 * values only, such as (1, 2).
	 */
	def print(to: StringBuilder, product: Product, append: (StringBuilder, Any) => Unit): Unit = {
		val tuple = product.getClass.getName.startsWith("scala.Tuple")
		val elements = (if (tuple) None else fields(product)) match {
			case Some(names) => names.iterator.zip(product.productIterator).collect {
				case ((name, false), value) => (Some(name), value)
			}
			case None => product.productIterator.map(value => (None, value))
		}
		if (!tuple) to.append(product.productPrefix)
		to.append("(")
		PrettyPrinting.printIterator(to, elements) { case (to, (name, value)) =>
			name.foreach(to.append(_).append(" = "))
			append(to, value)
		}
		to.append(")")
	}
}
