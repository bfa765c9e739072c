package pl.welnezo.teyrox

// Model dla elementu ramówki
data class ScheduleItem(
    val dj: String,       // Imię DJ-a
    val audycja: String,  // Nazwa audycji
    val od: String,       // Data/godzina rozpoczęcia "yyyy-MM-dd HH:mm:ss"
    val `do`: String,     // Data/godzina zakończenia
    var channel: String = "main"  // Kanał ramówki
)
