package ir.pelvidor.sources

// In-person (walk-in) search for the given city.
internal suspend fun searchWalkIn(
    source: TorobSource, query: String, cityId: String,
    opts: SourceOpts, deadline: Long, recency: String,
): TorobSource.InPersonResult = source.searchInPerson(query, cityId, opts, deadline, recency)
