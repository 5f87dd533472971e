package app.stdlib;

public abstract class UserListBase extends UserList {
}
