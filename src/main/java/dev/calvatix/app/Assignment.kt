/*
 * Solves a rectangular minimum-cost assignment between rows and columns, treating any cost above a
 * given maximum as forbidden. solve pads the matrix with one dummy column per row and runs a
 * shortest-augmenting-path method with row and column potentials. It then reports only real pairs
 * within the maximum, as zero-based (row, column) pairs ordered by column.
 */
package dev.calvatix.app

object Assignment {
    // Hungarian algorithm; extra dummy columns let rows stay unassigned when costs exceed the maximum.
    fun solve(cost: Array<DoubleArray>, maximum: Double): List<Pair<Int, Int>> {
        val rows = cost.size
        if (rows == 0) return emptyList()
        val actualColumns = cost[0].size
        if (actualColumns == 0) return emptyList()
        // Ragged rows or NaN and infinite costs make require throw IllegalArgumentException.
        require(cost.all { row -> row.size == actualColumns && row.all { it.isFinite() } })
        // Padding makes columns at least equal to rows, which the augmenting loop needs so that
        // every row finds a column.
        val columns = actualColumns + rows
        val u = DoubleArray(rows + 1)
        val v = DoubleArray(columns + 1)
        // p maps each 1-based column to its 1-based row, with 0 meaning free, and slot 0 holds the
        // row being inserted. way stores the previous column on the augmenting path.
        val p = IntArray(columns + 1)
        val way = IntArray(columns + 1)

        for (i in 1..rows) {
            p[0] = i
            var j0 = 0
            val min = DoubleArray(columns + 1) { Double.POSITIVE_INFINITY }
            val used = BooleanArray(columns + 1)
            do {
                used[j0] = true
                val i0 = p[j0]
                var delta = Double.POSITIVE_INFINITY
                var j1 = 0
                for (j in 1..columns) {
                    if (used[j]) continue
                    // Over-maximum costs become 1e12 and dummies cost (maximum+1)*(rows+1). With
                    // non-negative inputs, maximum 0.5 and 2 rows give 4.5, above any allowed real
                    // total (at most 1.0), so more real matches beat a cheaper total.
                    val value = when {
                        j <= actualColumns && cost[i0 - 1][j - 1] <= maximum -> cost[i0 - 1][j - 1]
                        j <= actualColumns -> 1_000_000_000_000.0
                        else -> (maximum + 1) * (rows + 1)
                    }
                    val current = value - u[i0] - v[j]
                    if (current < min[j]) {
                        min[j] = current
                        way[j] = j0
                    }
                    if (min[j] < delta) {
                        delta = min[j]
                        j1 = j
                    }
                }
                // Shifting potentials by delta keeps visited edges tight and lowers the slack of
                // the unvisited columns.
                for (j in 0..columns) {
                    if (used[j]) {
                        u[p[j]] += delta
                        v[j] -= delta
                    } else {
                        min[j] -= delta
                    }
                }
                j0 = j1
            } while (p[j0] != 0)
            // Walking way back from the free column reassigns each column on the path to its
            // predecessor's row.
            do {
                val j1 = way[j0]
                p[j0] = p[j1]
                j0 = j1
            } while (j0 != 0)
        }

        // Dummy columns are dropped here, and so are real pairs whose cost exceeds the maximum.
        return (1..actualColumns)
            .filter { column -> p[column] != 0 && cost[p[column] - 1][column - 1] <= maximum }
            .map { column -> p[column] - 1 to column - 1 }
    }
}
