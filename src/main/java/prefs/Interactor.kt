package prefs

/** Registry slot that the component registry builds; no member of it is called. */
class Interactor
