% Sample model file of the repository server stand-in, for tests and local runs.
% MATLAB script: pair-based spike-timing-dependent plasticity
A_plus = 0.005; A_minus = 0.00525;
tau_plus = 20; tau_minus = 20;         % ms
dt = -100:1:100;                        % post - pre spike time (ms)
dw = zeros(size(dt));
dw(dt > 0) = A_plus * exp(-dt(dt > 0) / tau_plus);
dw(dt < 0) = -A_minus * exp(dt(dt < 0) / tau_minus);

w = 0.5;
pre = sort(rand(1, 200) * 1000);
post = sort(rand(1, 200) * 1000);
for i = 1:numel(post)
    d = post(i) - pre;
    w = w + sum(A_plus * exp(-d(d > 0) / tau_plus)) - sum(A_minus * exp(d(d < 0) / tau_minus));
    w = min(max(w, 0), 1);
end
plot(dt, dw); xlabel('t_{post} - t_{pre} (ms)'); ylabel('\Delta w');
