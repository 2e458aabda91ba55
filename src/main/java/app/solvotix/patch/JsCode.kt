/*
 * Turns a hook lambda into a HermesCode for one hook kind by recording statements into numbered
 * blocks instead of evaluating anything. build opens the entry block and runs the lambda against
 * the shared Scope, and each emit goes to the block at `current`. A conditional opens two new
 * blocks, emits a Branch naming them into the enclosing block, and switches `current` only while
 * its nested lambda runs. Call results get slot numbers from one counter shared by all blocks, and
 * every Value remembers its JsCode so that values cannot cross between hooks.
 */
package app.solvotix.patch

import app.solvotix.patch.types.HermesBlock
import app.solvotix.patch.types.HermesCode
import app.solvotix.patch.types.HermesCondition
import app.solvotix.patch.types.HermesHookKind
import app.solvotix.patch.types.HermesOperand
import app.solvotix.patch.types.HermesPlace
import app.solvotix.patch.types.HermesStatement

internal class JsCode(private val kind: HermesHookKind) {
    /**
     * A block's index in this list is the number that Branch statements use as a target, so blocks
     * are never removed or reordered.
     */
    private val blocks = mutableListOf<MutableList<HermesStatement>>()
    private var current = 0
    /**
     * Next free slot, taken once per call and never reused, so two calls in different blocks still
     * get distinct slots such as 0 and 1.
     */
    private var slots = 0u
    private val scope = Scope()

    /**
     * toList snapshots each block in the order the blocks were opened, which keeps the indices
     * written into Branch statements valid.
     */
    fun build(block: JsCodeScope.() -> Unit): HermesCode {
        current = open()
        scope.block()
        return HermesCode(blocks.map { HermesBlock(it.toList()) })
    }

    private fun open(): Int {
        blocks.add(mutableListOf())
        return blocks.lastIndex
    }

    private fun emit(statement: HermesStatement) {
        blocks[current] += statement
    }

    /**
     * The identity check with === rejects a value made by another JsCode even when its operand
     * looks the same; anything else throws IllegalArgumentException.
     */
    private fun operand(value: JsValue): HermesOperand {
        require(value is Value && value.code === this) { "$value belongs to another hook" }
        return value.operand
    }

    /**
     * Pairs the operand used to read a value with the place used to write it; a null place marks
     * literals and the receiver, which cannot be assigned.
     */
    private inner class Value(
        val operand: HermesOperand,
        private val place: HermesPlace?,
    ) : JsValue {
        val code: JsCode get() = this@JsCode

        /**
         * The assignment goes to whatever block is current, so inside a whenTrue lambda it lands
         * in the then block.
         */
        override fun assign(value: JsValue) {
            val target = place ?: throw IllegalArgumentException("$operand cannot be assigned")
            emit(HermesStatement.Assign(target, operand(value)))
        }

        override fun toString(): String = operand.toString()
    }

    private inner class Scope : JsCodeScope {
        override val thisObject: JsValue = Value(HermesOperand.Receiver, null)
        override val nullValue: JsValue = Value(HermesOperand.Null, null)
        override val undefinedValue: JsValue = Value(HermesOperand.Undefined, null)

        override fun param(index: Int): JsValue {
            // Checked before toUInt, because a negative Int would otherwise wrap to a huge
            // parameter number.
            require(index >= 0) { "parameter index must be nonnegative" }
            val position = index.toUInt()
            return Value(HermesOperand.Param(position), HermesPlace.Param(position))
        }

        override val result: JsValue
            get() {
                // Checked on every access, so reading result in a before or replace hook throws.
                require(kind == HermesHookKind.AFTER) { "result exists only in an after hook" }
                return Value(HermesOperand.Result, HermesPlace.Result)
            }

        override fun int(value: Int): JsValue = Value(HermesOperand.Int(value), null)
        override fun bool(value: Boolean): JsValue = Value(HermesOperand.Bool(value), null)
        override fun string(value: String): JsValue = Value(HermesOperand.Text(value), null)

        override fun call(export: JsExport, vararg args: JsValue): JsValue {
            val slot = slots++
            emit(
                HermesStatement.Call(
                    into = slot,
                    module = export.module.source,
                    export = export.name,
                    arguments = args.map(::operand),
                ),
            )
            return Value(HermesOperand.Slot(slot), HermesPlace.Slot(slot))
        }

        override fun whenTrue(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise =
            branch(HermesCondition.True(operand(value)), block)

        override fun whenFalse(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise =
            branch(HermesCondition.False(operand(value)), block)

        override fun whenNull(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise =
            branch(HermesCondition.Null(operand(value)), block)

        override fun whenNotNull(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise =
            branch(HermesCondition.NotNull(operand(value)), block)

        override fun whenEqual(left: JsValue, right: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise =
            branch(HermesCondition.Equal(operand(left), operand(right)), block)

        override fun whenNotEqual(left: JsValue, right: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise =
            branch(HermesCondition.NotEqual(operand(left), operand(right)), block)

        override fun returnValue(value: JsValue) = emit(HermesStatement.Return(operand(value)))
        override fun returnUndefined() = emit(HermesStatement.Return(HermesOperand.Undefined))
        override fun returnNull() = emit(HermesStatement.Return(HermesOperand.Null))
        override fun returnTrue() = emit(HermesStatement.Return(HermesOperand.Bool(true)))
        override fun returnFalse() = emit(HermesStatement.Return(HermesOperand.Bool(false)))

        /**
         * For example, the first top-level branch opens blocks 1 and 2 and emits its Branch into
         * block 0; a nested branch inside it opens 3 and 4 and emits into block 1. If otherwise is
         * never called, the otherwise block stays empty.
         */
        private fun branch(
            condition: HermesCondition,
            block: JsCodeScope.() -> Unit,
        ): JsOtherwise {
            val then = open()
            val otherwise = open()
            emit(
                HermesStatement.Branch(
                    condition = condition,
                    then = then.toUInt(),
                    otherwise = otherwise.toUInt(),
                ),
            )
            inBlock(then, block)
            return object : JsOtherwise {
                override fun otherwise(block: JsCodeScope.() -> Unit) {
                    inBlock(otherwise, block)
                }
            }
        }

        /**
         * The finally restores the previous block even when the nested lambda throws, so later
         * statements are not emitted into the wrong block.
         */
        fun inBlock(block: Int, code: JsCodeScope.() -> Unit) {
            val exit = current
            current = block
            try {
                code()
            } finally {
                current = exit
            }
        }
    }
}
