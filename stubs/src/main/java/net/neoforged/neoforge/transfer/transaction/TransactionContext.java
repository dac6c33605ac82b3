// Stand-in for the transfer API's open-transaction view (net.neoforged.neoforge.transfer.transaction.TransactionContext).
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction, as handed to insert/extract: journals record their snapshots in it. */
public sealed interface TransactionContext permits Transaction {
    /** 0 for a root transaction, parent depth + 1 for a nested one. */
    int depth();
}
