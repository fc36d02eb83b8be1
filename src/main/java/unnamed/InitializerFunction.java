package unnamed;

/** Makes a new view model. */
public interface InitializerFunction {
    Object invoke();
}
