package heat.widget

// Decisões visuais derivadas da art:
// paddings e espessura da faixa variam conforme o estado.
class CardStyle(art: String) {
    val lastChance = art == "last_chance"
    /**
     * "out_5" is excluded, so it keeps the default paddings while every other out_ art gets the
     * tighter ones.
     */
    val outOfTime = art.startsWith("out_") && art != "out_5"
    val cardPadding = if (lastChance || outOfTime) 16f else 24f
    val iconPadding = if (lastChance) 16f else 8f
    val textPadding = if (lastChance || outOfTime) 16f else 8f
    val bottomPadding = if (lastChance || art.startsWith("risk_") || art == "lit_10") 16f else 24f
    val accentWidth = if (lastChance || art == "risk_g") 4f else 8f
    /**
     * Urgency covers last_chance and three specific out_ states, not every out_ art.
     */
    val urgent = art in listOf("last_chance", "out_3", "out_miss_you", "out_ready")
}
