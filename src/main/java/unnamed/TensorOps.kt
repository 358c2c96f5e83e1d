/*
 * Dense float tensor kernels for a small neural-network forward pass, working on row-major flat
 * arrays where the last dimension varies fastest (index of [a, b, c] in shape [A, B, C] is a*B*C +
 * b*C + c). Each function first asks CrashGuard.isProtected about TensorOps and, if so, returns
 * null or does nothing. Any Throwable inside, such as a null argument, a mismatched shape or an
 * out-of-range index, is passed to CrashGuard.report and turned into a null result or a no-op. The
 * *InPlace functions and flattenFrom write through x.data() or x.reshape instead of returning a
 * tensor. Callers must check every result for null before chaining.
 */
package unnamed

object TensorOps {

    // out[N, L-k+1, C_out]
    @JvmStatic
    fun conv1d(x: Tensor?, w: Tensor?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            // x is read as [N, L, C_in] and w as [K, C_in, C_out]; the kernel slides with stride 1
            // and no padding, so L=10 and K=3 give L_out=8 windows.
            val N = x!!.dim(0)
            val L = x.dim(1)
            val C_in = x.dim(2)
            val K = w!!.dim(0)
            val L_out = L - K + 1
            val C_out = w.dim(2)

            val out = Tensor(N, L_out, C_out)
            val xd = x.data()
            val od = out.data()
            val wd = w.data()

            for (n in 0 until N) {
                for (co in 0 until C_out) {
                    for (l in 0 until L_out) {
                        var sum = 0.0f
                        for (k in 0 until K) {
                            for (ci in 0 until C_in) {
                                val xi = n * L * C_in + (l + k) * C_in + ci
                                // Weights are laid out as [k][ci][co], so for fixed k and ci the
                                // C_out weights are contiguous.
                                val wi = (k * C_in + ci) * C_out + co
                                sum += xd[xi] * wd[wi]
                            }
                        }
                        od[n * L_out * C_out + l * C_out + co] = sum
                    }
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // out[N, out]
    @JvmStatic
    fun matmul(x: Tensor?, w: Tensor?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            val N = x!!.dim(0)
            // The inner length comes from w.dim(0) and x's second dimension is never read, so x
            // must be [N, i] with the same i as w's first dimension.
            val i = w!!.dim(0)
            val o = w.dim(1)
            val out = Tensor(N, o)
            val xd = x.data()
            val wd = w.data()
            val od = out.data()

            for (n in 0 until N) {
                for (j in 0 until o) {
                    val idx = n * o + j
                    // The output slot is zeroed and then used as the accumulator for the dot
                    // product of x row n with w column j.
                    od[idx] = 0f
                    for (k in 0 until i) {
                        od[idx] += xd[n * i + k] * wd[k * o + j]
                    }
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // out[N, out] — bias vettoriale
    @JvmStatic
    fun linear(x: Tensor?, w: Tensor?, b: Tensor?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            val N = x!!.dim(0)
            // The bias length sets the output width, so b must have as many entries as w has
            // columns.
            val o = b!!.dim(0)
            // A null from matmul makes the !! throw, which is caught below, so linear also returns
            // null.
            val out = matmul(x, w!!)!!
            val od = out.data()
            val bd = b.data()

            for (n in 0 until N) {
                for (j in 0 until o) {
                    od[n * o + j] += bd[j]
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // x[B, L, C] += b[C]
    @JvmStatic
    fun addBroadcastInPlace(x: Tensor?, b: Tensor?) {
        if (CrashGuard.isProtected(TensorOps::class.java)) return

        try {
            val B = x!!.dim(0)
            val L = x.dim(1)
            val C = x.dim(2)
            val d = x.data()
            val bd = b!!.data()

            for (n in 0 until B) {
                for (l in 0 until L) {
                    for (c in 0 until C) {
                        // Each b[c] is added at every (n, l) position, so b needs at least C
                        // entries.
                        d[n * L * C + l * C + c] += bd[c]
                    }
                }
            }
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
        }
    }

    // x = max(0, x)
    @JvmStatic
    fun reluInPlace(x: Tensor?) {
        if (CrashGuard.isProtected(TensorOps::class.java)) return

        try {
            val d = x!!.data()
            // Every element is visited whatever the rank, because the data is flat.
            for (i in d.indices) {
                if (d[i] < 0) d[i] = 0f
            }
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
        }
    }

    // out[C, T] = x[T, C] trasposta
    @JvmStatic
    fun transpose2d(x: Tensor?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            val T = x!!.dim(0)
            val C = x.dim(1)
            val out = Tensor(C, T)
            val xd = x.data()
            val od = out.data()

            for (t in 0 until T) {
                for (c in 0 until C) {
                    // Element (t, c) moves to (c, t); for T=2 and C=3, input index 1*3+2=5 goes to
                    // output index 2*2+1=5.
                    od[c * T + t] = xd[t * C + c]
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // out[C, T, N] = x[N, T, C] trasposta
    @JvmStatic
    fun transpose3d(x: Tensor?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            val N = x!!.dim(0)
            val T = x.dim(1)
            val C = x.dim(2)
            val out = Tensor(C, T, N)
            val xd = x.data()
            val od = out.data()

            for (n in 0 until N) {
                for (t in 0 until T) {
                    for (c in 0 until C) {
                        // All three axes are reversed; with N=2, T=3 and C=4, element (n, t, c)
                        // lands at c*6 + t*2 + n.
                        od[c * N * T + t * N + n] = xd[n * T * C + t * C + c]
                    }
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // x[L, D] -> softmax lungo D -> x[L, D]
    @JvmStatic
    fun softmaxRowsInPlace(x: Tensor?) {
        if (CrashGuard.isProtected(TensorOps::class.java)) return

        try {
            val L = x!!.dim(0)
            val D = x.dim(1)
            val d = x.data()

            for (l in 0 until L) {
                val base = l * D
                // Subtracting the row maximum keeps every exponent at or below zero, so exp cannot
                // overflow. Row [1, 2, 3] becomes exps of about [0.135, 0.368, 1], sum 1.503,
                // giving about [0.090, 0.245, 0.665].
                var max = Float.NEGATIVE_INFINITY
                var sum = 0.0f

                for (i in base until base + D) {
                    if (d[i] > max) max = d[i]
                }
                for (i in base until base + D) {
                    d[i] = Math.exp((d[i] - max).toDouble()).toFloat()
                    sum += d[i]
                }
                for (i in base until base + D) {
                    d[i] /= sum
                }
            }
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
        }
    }

    // Embedding: pesi [vocab, D], out[N, T, D]
    @JvmStatic
    fun embedTexts(texts: Array<String>?, t: Int, w: Tensor?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            val n = texts!!.size
            val d = w!!.dim(1)
            val out = Tensor(n, t, d)
            val od = out.data()
            val wd = w.data()

            for (i in 0 until n) {
                // Each text is turned into t token ids by the shared Tokenizer; every id must be
                // below w's row count, or arraycopy throws and the whole call returns null.
                val ids = Tokenizer.shared.encodeIds(texts[i], t)
                for (j in 0 until t) {
                    // Copies the d-wide weight row for the token into slot (i, j) of the [n, t, d]
                    // output.
                    System.arraycopy(wd, ids[j] * d, od, i * t * d + j * d, d)
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // { a[N, C1], b[N, C2], ... } -> cat[N, C1 + C2 + ...]
    @JvmStatic
    fun concatDim1(tensors: Array<Tensor>?): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            // N is taken from the first tensor, so every input must have the same first dimension.
            // An empty array throws here and yields null.
            val N = tensors!![0].dim(0)

            var totalC = 0
            for (i in tensors.indices) {
                totalC += tensors[i].dim(1)
            }

            val out = Tensor(N, totalC)
            val od = out.data()

            for (n in 0 until N) {
                // For a [2, 3] and b [2, 4], totalC is 7; row n gets a's 3 values at n*7, then b's
                // 4 values at n*7+3.
                var offset = n * totalC
                for (i in tensors.indices) {
                    val d = tensors[i].data()
                    val c = tensors[i].dim(1)
                    System.arraycopy(d, n * c, od, offset, c)
                    offset += c
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // l_out = l - kernel + 1
    @JvmStatic
    fun maxPool1d(x: Tensor?, kernel: Int): Tensor? {
        if (CrashGuard.isProtected(TensorOps::class.java)) return null

        return try {
            val N = x!!.dim(0)
            val L = x.dim(1)
            val C = x.dim(2)
            // Stride is 1 and windows do not pad, so L=5 with kernel=2 gives L_out=4, where out[l]
            // = max(x[l], x[l+1]) per channel.
            val L_out = L - kernel + 1

            val out = Tensor(N, L_out, C)
            val xd = x.data()
            val od = out.data()

            for (n in 0 until N) {
                for (c in 0 until C) {
                    for (l in 0 until L_out) {
                        val dst = n * L_out * C + l * C + c
                        val src = n * L * C + l * C + c
                        // Starting from negative infinity lets any real input value replace it.
                        od[dst] = Float.NEGATIVE_INFINITY
                        for (k in 0 until kernel) {
                            // Stepping by C stays in the same channel while moving along the
                            // length axis.
                            val s = xd[src + k * C]
                            od[dst] = Math.max(od[dst], s)
                        }
                    }
                }
            }
            out
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
            null
        }
    }

    // Flatten: [d0, ..., dN] -> [d0, ..., d(dim-1), d(dim) * ... * dN]
    @JvmStatic
    fun flattenFrom(x: Tensor?, dim: Int) {
        if (CrashGuard.isProtected(TensorOps::class.java)) return

        try {
            // A dim at or beyond the rank leaves the shape unchanged.
            if (dim >= x!!.rank()) return

            var f = 1
            for (i in dim until x.rank()) {
                f *= x.dim(i)
            }

            // Shape [2, 3, 4] with dim=1 gives f=12 and keep=[2, 12]; dim=0 gives [24].
            val keep = IntArray(dim + 1)
            for (i in 0 until dim) {
                keep[i] = x.dim(i)
            }
            keep[dim] = f
            x.reshape(*keep)
        } catch (e: Throwable) {
            CrashGuard.report(e, TensorOps::class.java)
        }
    }
}
