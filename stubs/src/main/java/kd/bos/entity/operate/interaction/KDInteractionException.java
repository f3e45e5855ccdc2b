package kd.bos.entity.operate.interaction;

/** Stand-in for the exception that stops an operation to ask the user for a confirmation. */
public class KDInteractionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String sponsor;
    private final InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super(sponsor);
        this.sponsor = sponsor;
        this.interactionContext = interactionContext;
    }

    public String getSponsor() {
        return sponsor;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
