package ir.pelvidor.sources

// In-person (walk-in) search for the given city.
internal suspend fun searchWalkIn(
    s: TorobSource, query: String, cityId: String,
    o: SourceOpts, deadline: Long, recency: String,
): TorobSource.InPersonResult = s.searchInPerson(query, cityId, o, deadline, recency)
