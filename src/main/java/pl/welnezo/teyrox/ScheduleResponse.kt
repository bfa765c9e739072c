package pl.welnezo.teyrox

// Model dla odpowiedzi z ramówką
data class ScheduleResponse(
    val ramowka: Map<String, List<ScheduleItem>>,  // kanał -> lista audycji
    val pozdro: String  // Pozdrowienia
)
