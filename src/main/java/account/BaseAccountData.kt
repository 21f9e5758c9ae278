/*
 * Open base class that holds an account's meta and prints it in toString.
 */
package account

open class BaseAccountData(val accountMeta: AccountMeta) {
    override fun toString(): String = "BaseAccountData(accountMeta=$accountMeta)"
}
