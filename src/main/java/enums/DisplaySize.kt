package enums

enum class DisplaySize { FULLSCREEN, MINIMISED }
