/*
 * Callback that receives each breadcrumb as a plain string.
 */
package app.breadcrumbs;

public interface BreadcrumbListener {
    void onBreadcrumb(String content);
}
