package com.lanrito.javser.setup

/** Phases of the setup window. */
internal enum class Phase { Asking, Working, Done }
