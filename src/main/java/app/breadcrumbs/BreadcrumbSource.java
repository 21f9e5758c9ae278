/*
 * Lets a listener register to receive breadcrumb strings.
 */
package app.breadcrumbs;

public interface BreadcrumbSource {

    void addListener(final BreadcrumbListener listener);
}
