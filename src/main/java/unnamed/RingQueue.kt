/*
 * A growable FIFO queue on a circular array whose capacity is always a power of two: 16 at first,
 * doubling as needed. push writes at tail and wraps it with a bit mask, and when tail reaches head
 * the array is full and is doubled with head moved back to 0. pop returns null when the queue is
 * empty.
 */
package unnamed

class RingQueue<T : Any> {

    private var elements: Array<Any?> = arrayOfNulls(16)

    private var head = 0
    private var tail = 0

    fun push(o: T?) {
        elements[tail] = o
        // `and` binds more loosely than + and -, so this is (tail + 1) and (size - 1). With size
        // 16 and tail 15 that gives 16 and 15 = 0, wrapping to the start.
        tail = tail + 1 and elements.size - 1
        if (tail == head) {
            grow()
        }
    }

    private fun grow() {
        val oldArray = elements
        val oldCapacity = oldArray.size
        val newArray = arrayOfNulls<Any>(oldCapacity shl 1)
        System.arraycopy(oldArray, head, newArray, 0, oldCapacity - head)
        System.arraycopy(oldArray, 0, newArray, oldCapacity - head, head)
        elements = newArray
        head = 0
        tail = oldCapacity
    }

    fun isEmpty(): Boolean {
        return head == tail
    }

    fun pop(): T? {
        if (head == tail) return null
        val o = elements[head]
        elements[head] = null
        head = head + 1 and elements.size - 1
        return o as T
    }
}
