package app.scene.base

/** Village events the dog answers (queued as tasks named by EventTaskNames.nameOf). */
enum class VillageEvent { GRANDPA_BENCH, GRANDMA_BENCH }
