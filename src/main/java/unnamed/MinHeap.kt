/*
 * Array-backed binary min-heap whose nodes record their own slot index and owning heap, so swap
 * keeps each node's index current and valueOf can remove a node from any position. Only
 * peekSynchronized and poll take the lock.
 */
package unnamed

import kotlin.jvm.JvmField

class MinHeap<T> where T : HeapNode, T : Comparable<T> {

	@PublishedApi internal var heap: Array<T?>? = null
	@PublishedApi @JvmField @Volatile internal var size = 0

	@Suppress("UNCHECKED_CAST")
	internal fun ensureCapacity(): Array<T?> {
		var a = heap
		if (a == null) {
			// Starts with four slots and doubles when full: 4, 8, 16.
			a = arrayOfNulls<HeapNode>(4) as Array<T?>
			heap = a
		} else if (size >= a.size) {
			a = a.copyOf(size * 2)
			heap = a
		}
		return a
	}

	@PublishedApi internal fun add(node: T) {
		// A node may belong to one heap at a time; add sets owner and removal clears it.
		check(node.owner == null)
		node.owner = this
		val nodes = ensureCapacity()
		val i = size++
		nodes[i] = node
		node.index = i
		siftUp(i)
	}

	@PublishedApi internal fun peek(): T? = heap?.get(0)

	val isEmpty get() = size == 0

	@Synchronized
	fun peekSynchronized(): T? = peek()

	@Synchronized
	fun poll(): T? = if (size > 0) valueOf(0) else null

	@PublishedApi internal fun valueOf(i: Int): T {
		check(size > 0)
		val a = heap!!
		--size
		// The last node fills slot i, then moves up if smaller than its parent (slot 5's parent is
		// 2), otherwise down.
		if (i < size) {
			swap(i, size)
			val j = (i - 1) / 2
			if (i > 0 && a[i]!! < a[j]!!) {
				swap(i, j)
				siftUp(j)
			} else {
				siftDown(i)
			}
		}
		val node = a[size]!!
		check(node.owner === this)
		node.owner = null
		node.index = -1
		a[size] = null
		return node
	}

	private fun siftUp(idx: Int) {
		var i = idx
		while (i > 0) {
			val j = (i - 1) / 2
			if (heap!![j]!! <= heap!![i]!!) break
			swap(i, j)
			i = j
		}
	}

	private fun siftDown(idx: Int) {
		var i = idx
		while (true) {
			var j = 2 * i + 1
			if (j >= size) break
			val a = heap!!
			if (j + 1 < size && a[j + 1]!! < a[j]!!) ++j
			if (a[i]!! <= a[j]!!) break
			swap(i, j)
			i = j
		}
	}

	private fun swap(i: Int, j: Int) {
		val a = heap!!
		val nodeAtJ = a[j]!!
		val nodeAtI = a[i]!!
		a[i] = nodeAtJ
		a[j] = nodeAtI
		nodeAtJ.index = i
		nodeAtI.index = j
	}
}
