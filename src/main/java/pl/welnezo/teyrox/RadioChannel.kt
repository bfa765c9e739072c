package pl.welnezo.teyrox

// Channel enum
enum class RadioChannel { MAIN, EDM }
