/*
 * Enumerates four neckline kinds: crew, V-neck, boat and turtle.
 */
package com.lorlenor.app.ui.pattern

enum class NeckStyle { Crew, VNeck, Boat, Turtle }
