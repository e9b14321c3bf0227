package garvavel;

/**
 * Events come in pairs: the -ing form fires before a change, the -ed form after it.
 */
public enum ResultUnitEvent {
	Esetting, Esetted,  //setting:before updated, setted: after updated
	ErowAdding, ErowAdded, ErowRemoving, ErowRemoved,
	EcolAdding, EcolAdded, EcolRemoving, EcolRemoved,
	Eloading, Eloaded
}
